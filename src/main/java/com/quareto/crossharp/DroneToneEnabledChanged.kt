/*
 * Toggles one custom drone tone and saves the full tone list on the variation through
 * DroneToneListReplace.
 */
package com.quareto.crossharp

internal class DroneToneEnabledChanged(
    private val droneSettings: SongDroneSettings,
    private val index: Int,
    private val tone: DroneToneSetting,
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val tones = droneSettings.customTones.toMutableList()
        // Edits the captured droneSettings list, not the stored one; index must lie inside it, or
        // set throws.
        tones[index] = tone.copy(enabled = enabled)
        state.updateVariation(song.id, variation.id, DroneToneListReplace(tones))
    }
}
