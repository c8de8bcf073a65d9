package com.quareto.crossharp

// Maps a list index to the key of the item at that index.
private class HarpFinderItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
