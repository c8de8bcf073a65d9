/*
 * Builds one saved-song row and passes it manage mode and whether the song's id is in selectedIds.
 * It also builds three actions for that song: toggle its selection, open its detail screen, and
 * mark only that song for deletion.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SongLibrarySavedRowItem(
    private val items: List<SongSummary>,
    private val managing: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val state: CrossHarpState,
    private val pendingDeleteIds: MutableState<Set<String>>,
) {
    // One row of the saved song list.
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val song = items[index]
        SavedSongRow(
            song,
            managing.value,
            song.id in selectedIds.value,
            SongLibraryToggleSelection(song, selectedIds),
            SongLibraryOpenDetail(state, song),
            SongLibraryMarkDelete(song, pendingDeleteIds)
        )
    }
}
