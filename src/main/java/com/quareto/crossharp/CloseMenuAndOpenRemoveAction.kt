/*
 * Callback that first hides the menu, then sets the remove flag to true, so the menu closes and
 * the removal prompt opens.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class CloseMenuAndOpenRemoveAction(
    private val menuOpen: MutableState<Boolean>,
    private val removeOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        removeOpen.value = true
    }
}
