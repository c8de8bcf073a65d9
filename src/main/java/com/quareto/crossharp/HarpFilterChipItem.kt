/*
 * Renders a filter chip for the register at a list index, shown as enabled while that register is
 * absent from the excluded set. The toggle handler is remembered per state object and register, so
 * recomposition reuses the same instance.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HarpFilterChipItem(private val items: List<HarpRegister>, private val excludedRegisters: MutableState<Set<HarpRegister>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val register = items[index]
        HarpFilterChip(
            register.displayName,
            !excludedRegisters.value.contains(register),
            remember(excludedRegisters, register) { HarpFilterToggle(register, excludedRegisters) }
        )
    }
}
