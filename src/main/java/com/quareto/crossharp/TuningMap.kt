package com.quareto.crossharp

/**
 * File-private; blow and draw are not checked to have matching sizes.
 */
private data class TuningMap(
    val blow: List<Int>,
    val draw: List<Int>
)
