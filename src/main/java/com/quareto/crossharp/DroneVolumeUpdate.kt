package com.quareto.crossharp

internal class DroneVolumeUpdate(
    private val volume: Float,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation): SongVariation {
        val drone = it.droneSettings ?: SongDroneSettings()
        // The incoming Float is stored as a Double, with no clamping here.
        return it.copy(droneSettings = drone.copy(volume = volume.toDouble()))
    }
}
