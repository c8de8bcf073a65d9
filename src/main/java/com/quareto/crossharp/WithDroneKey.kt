package com.quareto.crossharp

internal class WithDroneKey(
    private val key: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation) = it.copy(
        droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(
            tonalCenterOverride = key.ifBlank { null }
        )
    )
}
