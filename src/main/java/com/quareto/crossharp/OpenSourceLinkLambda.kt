/*
 * Click handler opening the variation's source URL via the UriHandler; a null URL opens nothing.
 */
package com.quareto.crossharp

import androidx.compose.ui.platform.UriHandler

internal class OpenSourceLinkLambda(private val variation: SongVariation, private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        variation.sourceUrl?.let(uriHandler::openUri)
    }
}
