/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.quareto.crossharp

private fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { key(items[it]) }
