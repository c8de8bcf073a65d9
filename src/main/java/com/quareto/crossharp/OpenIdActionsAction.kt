/*
 * Callback that sets the shared idActionsOpen flag to true, and calling it again leaves the flag
 * true.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class OpenIdActionsAction(
    private val idActionsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        idActionsOpen.value = true
    }
}
