package com.quareto.crossharp

internal class WithDroneOctave(
    private val octave: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation) = it.copy(
        droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(
            rootOctave = octave.toInt()
        )
    )
}
