/*
 * Menu callback that closes the menu first and then passes the held context and config on to
 * copyId.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CopyIdAction(
    private val menuOpen: MutableState<Boolean>,
    private val context: Context,
    private val config: SeydelConfig,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        copyId(context, config)
    }
}
