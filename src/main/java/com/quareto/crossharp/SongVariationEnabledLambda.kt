package com.quareto.crossharp

/**
 * Returns a copy with only the melody playback flag replaced.
 */
internal class SongVariationEnabledLambda(
    private val enabled: Boolean,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation) = variation.copy(melodyPlaybackEnabled = enabled)
}
