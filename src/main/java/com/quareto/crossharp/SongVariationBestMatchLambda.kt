/*
 * Update function that applies a harp evaluation to a song variation and marks the recommendation
 * as initialized in both branches.
 */
package com.quareto.crossharp

internal class SongVariationBestMatchLambda(
    private val best: SongHarpEvaluation?,
    private val targetKey: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(variation: SongVariation): SongVariation {
        // With no best match, only harpRecommendationInitialized is set and the current settings stay as they are.
        return if (best == null) {
            variation.copy(harpRecommendationInitialized = true)
        } else {
            // Settings take the best entry's key, tuning and custom configuration plus the
            // evaluated position, while the target key and octave shift are replaced alongside
            // them.
            variation.copy(
                settings = variation.settings.copy(
                    harpKey = best.entry.key,
                    tuning = best.entry.tuning,
                    customConfigurationId = best.entry.customConfigurationId,
                    position = best.position,
                ),
                targetKey = targetKey,
                harpOctaveShift = best.octaveShift,
                harpRecommendationInitialized = true,
            )
        }
    }
}
