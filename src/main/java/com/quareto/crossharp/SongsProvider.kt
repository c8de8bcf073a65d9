/*
 * Returns a copied list of the state's songs on each call.
 */
package com.quareto.crossharp

internal class SongsProvider(
    private val state: CrossHarpState,
) : () -> List<SongSummary> {
    override fun invoke(): List<SongSummary> = state.songs.toList()
}
