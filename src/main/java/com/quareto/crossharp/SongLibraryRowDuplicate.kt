/*
 * Closes the row menu first, then runs the duplicate action.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryRowDuplicate(
    private val onDuplicate: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onDuplicate()
    }
}
