/*
 * Maps a list index to the content type of the song at that index.
 */
package com.quareto.crossharp

internal class SongLibraryItemContentType(
    private val contentType: (SongSummary) -> Any?,
    private val items: List<SongSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
