/*
 * Wraps the header composable as a slot bound to the shared state.
 */
package com.quareto.crossharp

import androidx.compose.runtime.Composable

internal class AppHeaderSlot(
    private val state: CrossHarpState,
) {
    @Composable
    operator fun invoke() {
        AppHeader(state)
    }
}
