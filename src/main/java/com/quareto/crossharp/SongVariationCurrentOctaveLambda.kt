package com.quareto.crossharp

/**
 * Sets only harpOctaveShift, replacing the one the best match chose.
 */
internal class SongVariationCurrentOctaveLambda(private val octave: Int) : (SongVariation) -> SongVariation {
    override fun invoke(current: SongVariation) = current.copy(harpOctaveShift = octave)
}
