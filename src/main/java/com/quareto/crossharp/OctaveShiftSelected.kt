/*
 * Receives the menu's selected value, an octave shift as a string, and saves it on the variation
 * through OctaveShiftUpdate.
 */
package com.quareto.crossharp

internal class OctaveShiftSelected(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (String) -> Unit {
    override fun invoke(shift: String) {
        state.updateVariation(song.id, variation.id, OctaveShiftUpdate(shift))
    }
}
