/*
 * Turns a per-item key function into an index lookup through items[index]; an index outside the
 * list throws.
 */
package com.quareto.crossharp

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
