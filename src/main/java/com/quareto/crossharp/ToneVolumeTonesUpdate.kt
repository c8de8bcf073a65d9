package com.quareto.crossharp

internal class ToneVolumeTonesUpdate(
    private val tones: List<DroneToneSetting>,
) : (SongVariation) -> SongVariation {
    /**
     * Replaces customTones entirely; null drone settings start from defaults first.
     */
    override fun invoke(it: SongVariation) = it.copy(
        droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(customTones = tones)
    )
}
