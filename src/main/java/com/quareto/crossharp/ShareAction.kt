/*
 * Menu callback that closes the menu and then calls share, passing the config first and the
 * context second.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ShareAction(
    private val menuOpen: MutableState<Boolean>,
    private val config: SeydelConfig,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        share(config, context)
    }
}
