/*
 * Runs the given delete action first, then sets deleteOpen to false, so the delete step closes
 * only after deleting.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryRowConfirmDelete(
    private val onDelete: () -> Unit,
    private val deleteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onDelete()
        deleteOpen.value = false
    }
}
