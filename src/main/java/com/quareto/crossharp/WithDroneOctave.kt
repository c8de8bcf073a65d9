/*
 * Variation transform that sets the drone root octave from text with toInt, creating default drone
 * settings when none exist.
 */
package com.quareto.crossharp

internal class WithDroneOctave(
    private val octave: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation) = variation.copy(
        droneSettings = (variation.droneSettings ?: SongDroneSettings()).copy(
            rootOctave = octave.toInt()
        )
    )
}
