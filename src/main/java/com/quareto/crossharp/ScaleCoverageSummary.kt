/*
 * Holds a count of complete octaves and of leftover partial pitches.
 */
package com.quareto.crossharp

data class ScaleCoverageSummary(
    val completeOctaves: Int,
    val partialPitchCount: Int
)
