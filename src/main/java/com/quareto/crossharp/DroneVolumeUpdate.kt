/*
 * Returns a copy of the variation with the drone volume set, widening the slider's Float to the
 * Double the settings store.
 */
package com.quareto.crossharp

internal class DroneVolumeUpdate(
    private val volume: Float,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        val drone = variation.droneSettings ?: SongDroneSettings()
        return variation.copy(droneSettings = drone.copy(volume = volume.toDouble()))
    }
}
