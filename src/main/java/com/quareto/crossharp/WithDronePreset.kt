package com.quareto.crossharp

internal class WithDronePreset(
    private val preset: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation) = it.copy(
        droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(
            preset = DronePreset.valueOf(preset)
        )
    )
}
