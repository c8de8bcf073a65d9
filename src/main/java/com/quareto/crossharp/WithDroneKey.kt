/*
 * Variation transform that sets the drone tonal center override, creating default drone settings
 * when none exist.
 */
package com.quareto.crossharp

internal class WithDroneKey(
    private val key: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation) = variation.copy(
        droneSettings = (variation.droneSettings ?: SongDroneSettings()).copy(
            tonalCenterOverride = key.ifBlank { null }
        )
    )
}
