/*
 * A content type function that returns null for every item.
 */
package com.quareto.crossharp

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
