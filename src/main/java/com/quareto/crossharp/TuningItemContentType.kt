/*
 * Maps a list index to the content type of the tuning item at that index.
 */
package com.quareto.crossharp

private class TuningItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
