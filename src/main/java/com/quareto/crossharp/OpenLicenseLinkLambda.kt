/*
 * Click handler that opens TheSessionSource's license URL through the given Compose UriHandler.
 */
package com.quareto.crossharp

import androidx.compose.ui.platform.UriHandler

internal class OpenLicenseLinkLambda(
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri(TheSessionSource.licenseUrl)
    }
}
