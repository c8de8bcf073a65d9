/*
 * Builds one row of a song's variation list, turning each row action into a small function object.
 * Each object holds the state, the song and the variation, and forwards to CrossHarpState.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SongDetailVariationItem(
    private val items: List<SongVariation>,
    private val song: SongSummary,
    private val state: CrossHarpState,
) {
    // One row of the variation list; deleting is only offered while more than one variation exists.
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val variation = items[index]
        // The subtitle joins the harp key, the tuning and the ordinal form of the position, with
        // middle dots between them.
        SongLibraryRow(
            variation.name,
            variation.settings.run { "$harpKey · $tuning · ${ordinal(position)} position" },
            SongDetailVariationNoop(),
            SongDetailVariationRename(state, song, variation),
            SongDetailVariationSelect(state, song, variation),
            if (song.variations.size > 1) SongDetailVariationDelete(state, song, variation) else null
        )
    }
}

/**
 * Fills one action slot of SongLibraryRow with a call that does nothing.
 */
private class SongDetailVariationNoop : () -> Unit {
    override fun invoke() {}
}

private class SongDetailVariationSelect(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : () -> Unit {
    /**
     * Each action passes both the song id and the variation id, so CrossHarpState can find the
     * variation within its song.
     */
    override fun invoke() = state.applySongVariation(song.id, variation.id)
}

private class SongDetailVariationRename(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (String) -> Unit {
    override fun invoke(newName: String) = state.renameSongVariation(song.id, variation.id, newName)
}

private class SongDetailVariationDelete(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : () -> Unit {
    override fun invoke() = state.deleteSongVariation(song.id, variation.id)
}
