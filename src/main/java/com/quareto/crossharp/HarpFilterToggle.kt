/*
 * Flips one register's membership in the excluded set by assigning a new set to the state, which
 * lets readers recompose; running it twice restores the original set.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class HarpFilterToggle(private val register: HarpRegister, private val excludedRegisters: MutableState<Set<HarpRegister>>) : () -> Unit {
    override fun invoke() {
        excludedRegisters.value =
            if (excludedRegisters.value.contains(register)) excludedRegisters.value - register else excludedRegisters.value + register
    }
}
