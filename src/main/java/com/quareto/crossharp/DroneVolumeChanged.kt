/*
 * Handles drone volume changes: it stops shared MIDI playback and clears the preview flag before
 * saving the volume on this variation through DroneVolumeUpdate.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DroneVolumeChanged(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
    private val dronePreviewing: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        MidiNotePlayer.shared.stopPlayback()
        dronePreviewing.value = false
        state.updateVariation(song.id, variation.id, DroneVolumeUpdate(volume))
    }
}
