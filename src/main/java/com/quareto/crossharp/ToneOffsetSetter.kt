/*
 * Handles an octave offset choice for one custom drone tone by replacing that tone in a copied
 * list and storing the list through ToneOffsetTonesUpdate.
 */
package com.quareto.crossharp

internal class ToneOffsetSetter(
    private val droneSettings: SongDroneSettings,
    private val index: Int,
    private val tone: DroneToneSetting,
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (String) -> Unit {
    override fun invoke(offset: String) {
                                                            val tones = droneSettings.customTones.toMutableList()
                                                            // The index must lie within the list, and the offset
                                                            // must parse as an Int, so "-1" gives octaveOffset =
                                                            // -1.
                                                            tones[index] = tone.copy(octaveOffset = offset.toInt())
                                                            state.updateVariation(song.id, variation.id, ToneOffsetTonesUpdate(tones))
    }
}
