/*
 * Returns the string unchanged, typed as Any, so the text acts as its own key.
 */
package com.quareto.crossharp

internal object IdentityString : (String) -> Any {
    override fun invoke(text: String): Any = text
}
