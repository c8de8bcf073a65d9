/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.quareto.crossharp

private fun <T> contentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { contentType(items[it]) }
