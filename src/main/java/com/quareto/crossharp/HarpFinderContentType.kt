package com.quareto.crossharp

// Maps a list index to the content type of the item at that index.
private class HarpFinderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
