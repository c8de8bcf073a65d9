/*
 * Pairs a song-harp evaluation with whether it includes bends.
 */
package com.quareto.crossharp

internal data class SessionRecommendation(
    val evaluation: SongHarpEvaluation,
    val includesBends: Boolean,
)
