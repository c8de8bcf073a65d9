package com.quareto.crossharp

/**
 * As a data class, two summaries with equal counts compare equal.
 */
internal data class ScaleCoverageSummary(
    val completeOctaves: Int,
    val partialPitchCount: Int
)
