/*
 * Opens a song's detail screen with its first variation selected, or with null when the song has
 * no variations.
 */
package com.quareto.crossharp

internal class SongLibraryOpenDetail(
    private val state: CrossHarpState,
    private val song: SongSummary,
) : () -> Unit {
    override fun invoke() {
        state.selectedSongId = song.id
        state.selectedVariationId = song.variations.firstOrNull()?.id
        state.detailScreen = DetailScreen.SongDetail
    }
}
