/*
 * Content type function that returns null for any tuning item.
 */
package com.quareto.crossharp

private object TuningNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
