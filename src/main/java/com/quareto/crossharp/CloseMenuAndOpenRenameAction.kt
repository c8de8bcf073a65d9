/*
 * Callback that first hides the menu, then sets the rename flag to true, so the menu closes and
 * the rename prompt opens.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class CloseMenuAndOpenRenameAction(
    private val menuOpen: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        renameOpen.value = true
    }
}
