/*
 * Moves from the row menu to rename: it clears menuOpen, then sets renameOpen to true.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryRowOpenRename(
    private val menuOpen: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        renameOpen.value = true
    }
}
