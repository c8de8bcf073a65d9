/*
 * Callback that opens a menu by setting its shared flag to true.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
