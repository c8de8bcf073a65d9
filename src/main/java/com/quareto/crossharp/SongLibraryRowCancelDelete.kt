/*
 * Cancels a row's delete by setting its shared deleteOpen flag to false.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryRowCancelDelete(
    private val deleteOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleteOpen.value = false
    }
}
