/*
 * Draws one filter chip per register in a lazy row. A chip shows as selected while its register is
 * not in the excluded set, and it uses a HarpFilterToggle for that register as its click handler.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RegisterChip(
    private val registers: List<HarpRegister>,
    private val excludedRegisters: MutableState<Set<HarpRegister>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                                        val register = registers[index]
                                                        HarpFilterChip(
                                                            label = register.displayName,
                                                            selected = register !in excludedRegisters.value,
                                                            onClick = remember(excludedRegisters, register) {
                                                                HarpFilterToggle(register, excludedRegisters)
                                                            },
                                                        )
    }
}
