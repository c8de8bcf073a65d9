/*
 * Turns a per-item content-type function into an index lookup through items[index]; an index
 * outside the list throws.
 */
package com.quareto.crossharp

class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
