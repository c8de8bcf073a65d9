/*
 * A key selector that gives each song its id.
 */
package com.quareto.crossharp

internal object SongLibrarySongIdSelector : (SongSummary) -> Any {
    override fun invoke(song: SongSummary): Any = song.id
}
