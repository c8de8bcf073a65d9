package com.quareto.crossharp

import androidx.compose.runtime.MutableState

/**
 * Adds or removes register from the excluded set. A new set is assigned each time, so readers of
 * the state see the change.
 */
internal class HarpFilterToggle(private val register: HarpRegister, private val excludedRegisters: MutableState<Set<HarpRegister>>) : () -> Unit {
    override fun invoke() {
        { excludedRegisters1: MutableState<Set<HarpRegister>>, register1: HarpRegister -> excludedRegisters1.value =
            if (excludedRegisters1.value.contains(register1)) excludedRegisters1.value - register1 else excludedRegisters1.value + register1
        }(excludedRegisters, register)
    }
}
