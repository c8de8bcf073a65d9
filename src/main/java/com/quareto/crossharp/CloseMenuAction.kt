/*
 * Zero-argument callback that hides a menu by setting its shared open flag to false.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
