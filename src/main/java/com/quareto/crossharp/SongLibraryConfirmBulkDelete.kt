/*
 * Confirms a bulk delete: it deletes every pending song and leaves manage mode once the selection
 * is empty.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryConfirmBulkDelete(
    private val state: CrossHarpState,
    private val pendingDeleteIds: MutableState<Set<String>>,
    private val selectedIds: MutableState<Set<String>>,
    private val managing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIds.value.forEach(state::deleteSong)
        // Reads the pending set, so it must run before that set is cleared.
        selectedIds.value = selectedIds.value - pendingDeleteIds.value
        pendingDeleteIds.value = emptySet()
        if (selectedIds.value.isEmpty()) managing.value = false
    }
}
