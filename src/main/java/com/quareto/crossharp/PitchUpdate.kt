/*
 * What PitchTracker returns: a new reading or a one-off silence.
 */
package com.quareto.crossharp

sealed interface PitchUpdate {
    data class Reading(val value: TunerReading) : PitchUpdate
    data object Silence : PitchUpdate
}
