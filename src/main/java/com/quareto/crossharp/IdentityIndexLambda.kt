/*
 * Key function mapping each item index to itself, boxed as Any.
 */
package com.quareto.crossharp

internal object IdentityIndexLambda : (Int) -> Any {
    override fun invoke(index: Int) = index
}
