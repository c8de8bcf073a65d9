/*
 * Returns a copy of the variation with the drone enabled flag set, using default drone settings
 * when the variation has none.
 */
package com.quareto.crossharp

internal class DroneEnabledUpdate(
    private val enabled: Boolean,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        val drone = variation.droneSettings ?: SongDroneSettings()
        return variation.copy(droneSettings = drone.copy(enabled = enabled))
    }
}
