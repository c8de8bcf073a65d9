/*
 * Handles a volume change for one custom drone tone by replacing that tone in a copied list and
 * storing the list through ToneVolumeTonesUpdate.
 */
package com.quareto.crossharp

internal class ToneVolumeSetter(
    private val droneSettings: SongDroneSettings,
    private val index: Int,
    private val tone: DroneToneSetting,
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
                                                        val tones = droneSettings.customTones.toMutableList()
                                                        // The Float from the caller is widened to Double for
                                                        // gain. The index must lie within customTones.
                                                        tones[index] = tone.copy(gain = volume.toDouble())
                                                        state.updateVariation(song.id, variation.id, ToneVolumeTonesUpdate(tones))
    }
}
