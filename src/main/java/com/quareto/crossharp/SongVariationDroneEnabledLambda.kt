package com.quareto.crossharp

internal class SongVariationDroneEnabledLambda(
    private val enabled: Boolean,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation): SongVariation {
        // A null droneSettings falls back to default SongDroneSettings before enabled is set.
        return it.copy(
            droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(enabled = enabled),
        )
    }
}
