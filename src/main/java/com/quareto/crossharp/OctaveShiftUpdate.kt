/*
 * Parses the shift string into harpOctaveShift; a non-numeric string makes toInt throw.
 */
package com.quareto.crossharp

internal class OctaveShiftUpdate(
    private val shift: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation =
        variation.copy(harpOctaveShift = shift.toInt())
}
