/*
 * Maps a list index to the key of the song at that index.
 */
package com.quareto.crossharp

internal class SongLibraryItemKey(
    private val key: (SongSummary) -> Any,
    private val items: List<SongSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
