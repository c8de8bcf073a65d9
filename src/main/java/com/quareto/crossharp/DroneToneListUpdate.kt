package com.quareto.crossharp

internal class DroneToneListUpdate(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    /**
     * Replaces the whole custom tone list, and missing settings get defaults.
     */
    override fun invoke(it: SongVariation): SongVariation {
        val drone = it.droneSettings ?: SongDroneSettings()
        return it.copy(droneSettings = drone.copy(customTones = tones))
    }
}
