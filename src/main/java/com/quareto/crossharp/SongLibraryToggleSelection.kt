/*
 * Toggles a song's selection by removing its id if present or adding it otherwise. Either way it
 * assigns a new set.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryToggleSelection(
    private val song: SongSummary,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = if (song.id in selectedIds.value) selectedIds.value - song.id else selectedIds.value + song.id
    }
}
