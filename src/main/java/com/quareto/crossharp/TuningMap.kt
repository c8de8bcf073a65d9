package com.quareto.crossharp

/**
 * Semitone layout of a tuning; blow and draw are not checked to have matching sizes.
 */
internal data class TuningMap(
    val blow: List<Int>,
    val draw: List<Int>
)
