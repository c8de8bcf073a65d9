/*
 * Content type function that returns null for every item, whatever it is.
 */
package com.quareto.crossharp

private object HarpNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

private val noContentType = { _: Any? -> null }
