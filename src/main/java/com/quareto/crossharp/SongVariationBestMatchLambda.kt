package com.quareto.crossharp

internal class SongVariationBestMatchLambda(
    private val best: SongHarpEvaluation?,
    private val targetKey: String,
) : (SongVariation) -> SongVariation {
    override fun invoke(it: SongVariation): SongVariation {
        // With no best match, only evaluating is set and the current settings stay as they are.
        return if (best == null) {
            it.copy(evaluating = true)
        } else {
            // Applies the match's key, tuning, configuration and position, and records targetKey
            // and its octave shift.
            it.copy(
                settings = it.settings.copy(
                    selectedKey = best.entry.key,
                    tuning = best.entry.tuning,
                    customConfigurationId = best.entry.customConfigurationId,
                    selectedPosition = best.position,
                ),
                factoryCustomName = targetKey,
                searchedOctaveShift = best.octaveShift,
                evaluating = true,
            )
        }
    }
}
