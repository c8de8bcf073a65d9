/*
 * Update function setting the drone's enabled flag, creating default SongDroneSettings first when
 * the variation has none.
 */
package com.quareto.crossharp

internal class SongVariationDroneEnabledLambda(
    private val enabled: Boolean,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        return variation.copy(
            droneSettings = (variation.droneSettings ?: SongDroneSettings()).copy(enabled = enabled),
        )
    }
}
