/*
 * Draws one filter chip per tuning name in a lazy row. A chip shows as selected while its tuning
 * is absent from the excluded set, and a TuningToggle flips that membership on click.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TuningChip(
    private val tunings: List<String>,
    private val excludedTunings: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                                                val tuning = tunings[index]
                                                                HarpFilterChip(
                                                                    tuning,
                                                                    tuning !in excludedTunings.value,
                                                                    remember(excludedTunings, tuning) { TuningToggle(tuning, excludedTunings) },
                                                                )
    }
}
