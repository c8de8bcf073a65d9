/*
 * Wraps the bottom tab bar composable as a slot bound to the shared state.
 */
package com.quareto.crossharp

import androidx.compose.runtime.Composable

internal class BottomTabsSlot(
    private val state: CrossHarpState,
) {
    @Composable
    operator fun invoke() {
        BottomTabs(state)
    }
}
