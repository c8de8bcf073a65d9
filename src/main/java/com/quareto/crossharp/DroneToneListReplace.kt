package com.quareto.crossharp

internal class DroneToneListReplace(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    /**
     * Replaces the whole tone list, and missing drone settings get defaults.
     */
    override fun invoke(it: SongVariation): SongVariation {
        val drone = it.droneSettings ?: SongDroneSettings()
        return it.copy(droneSettings = drone.copy(customTones = tones))
    }
}
