/*
 * Returns a copy of the variation with its drone custom tones set to the given list, using default
 * drone settings when none exist, as DroneToneListReplace does.
 */
package com.quareto.crossharp

internal class DroneToneListUpdate(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        val drone = variation.droneSettings ?: SongDroneSettings()
        return variation.copy(droneSettings = drone.copy(customTones = tones))
    }
}
