/*
 * Moves from the row menu to delete: it clears menuOpen, then sets deleteOpen to true.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryRowOpenDelete(
    private val menuOpen: MutableState<Boolean>,
    private val deleteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        deleteOpen.value = true
    }
}
