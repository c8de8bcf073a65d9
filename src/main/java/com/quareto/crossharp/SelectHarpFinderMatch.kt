/*
 * Applies a chosen finder match to the shared CrossHarpState, resets the octave to 0 and closes
 * the detail screen.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SelectHarpFinderMatch(
    private val state: CrossHarpState,
    private val custom: SeydelConfig?,
    private val match: HarpFinderMatch,
    private val finderScale: ScaleDefinition,
    private val targetKeyState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stored as the circle index plus one, so index 0 gives 1.
        state.proposedSongKey = circleIndex(targetKeyState.value) + 1
        // A custom config replaces the match's tuning and harp.
        if (custom != null) {
            state.selectCustom(custom)
        } else {
            state.selectTuning(match.entry.tuning)
            state.selectHarp(match.entry.key)
        }
        state.position = match.position
        state.scale = finderScale
        state.includeBends = match.requiresBends
        state.selectedOctave = 0
        state.detailScreen = DetailScreen.None
    }
}
