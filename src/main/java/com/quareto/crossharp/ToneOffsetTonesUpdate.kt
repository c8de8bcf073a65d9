/*
 * Variation transform that replaces customTones with the given list, creating default drone
 * settings when none exist.
 */
package com.quareto.crossharp

internal class ToneOffsetTonesUpdate(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation) = variation.copy(
        droneSettings = (variation.droneSettings ?: SongDroneSettings()).copy(customTones = tones)
    )
}
