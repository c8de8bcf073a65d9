/*
 * Lazy list item that renders the reference pitch section from the shared state.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ConfigurationScreenReferencePitchItem(
    private val state: CrossHarpState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        HomeReferencePitch(state)
    }
}
