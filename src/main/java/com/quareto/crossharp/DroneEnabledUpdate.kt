package com.quareto.crossharp

internal class DroneEnabledUpdate(
    private val enabled: Boolean,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation): SongVariation {
        // Missing drone settings start from SongDroneSettings defaults.
        val drone = it.droneSettings ?: SongDroneSettings()
        return it.copy(droneSettings = drone.copy(enabled = enabled))
    }
}
