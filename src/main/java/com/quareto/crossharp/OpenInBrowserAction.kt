/*
 * Menu callback that closes the menu first and then hands the held context and config to
 * openInBrowser.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenInBrowserAction(
    private val menuOpen: MutableState<Boolean>,
    private val context: Context,
    private val config: SeydelConfig,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        openInBrowser(context, config)
    }
}
