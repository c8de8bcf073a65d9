/*
 * Ignores its argument and returns null for every input, including null.
 */
package com.quareto.crossharp

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
