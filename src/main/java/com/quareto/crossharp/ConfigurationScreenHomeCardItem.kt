/*
 * Lazy list item that renders a home card built from the shared state and a scale coverage summary
 * supplied by the caller.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ConfigurationScreenHomeCardItem(
    private val state: CrossHarpState,
    private val coverage: ScaleCoverageSummary,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        HomeCard { HomeCardContent(state, coverage) }
    }
}
