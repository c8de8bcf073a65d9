/*
 * A content-type function that returns null for every value it is given.
 */
package com.quareto.crossharp

internal object SongLibraryNoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
