/*
 * Flips one tuning's membership in the excluded set each time it is invoked.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class TuningToggle(
    private val tuning: String,
    private val excludedTunings: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned each time; for example, {A} with B toggled becomes {A, B}.
        excludedTunings.value = if (tuning in excludedTunings.value) {
            excludedTunings.value - tuning
        } else {
            excludedTunings.value + tuning
        }
    }
}
