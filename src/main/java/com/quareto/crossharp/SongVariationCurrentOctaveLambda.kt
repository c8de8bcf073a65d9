package com.quareto.crossharp

/**
 * Sets only currentOctaveShift; searchedOctaveShift from the best match stays unchanged.
 */
internal class SongVariationCurrentOctaveLambda(private val octave: Int) : (SongVariation) -> SongVariation {
    override fun invoke(current: SongVariation) = current.copy(currentOctaveShift = octave)
}
