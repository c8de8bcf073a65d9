/*
 * Returns a copy of the variation whose drone custom tones are replaced by the given list,
 * creating default drone settings if absent.
 */
package com.quareto.crossharp

internal class DroneToneListReplace(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        val drone = variation.droneSettings ?: SongDroneSettings()
        return variation.copy(droneSettings = drone.copy(customTones = tones))
    }
}
