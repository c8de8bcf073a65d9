/*
 * Marks one song for deletion, replacing any pending set with just that song's id.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryMarkDelete(
    private val song: SongSummary,
    private val pendingDeleteIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIds.value = setOf(song.id)
    }
}
