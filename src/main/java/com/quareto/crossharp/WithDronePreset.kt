/*
 * Variation transform that sets the drone preset by exact enum name with valueOf, creating default
 * drone settings when none exist.
 */
package com.quareto.crossharp

internal class WithDronePreset(
    private val preset: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation) = variation.copy(
        droneSettings = (variation.droneSettings ?: SongDroneSettings()).copy(
            preset = DronePreset.valueOf(preset)
        )
    )
}
