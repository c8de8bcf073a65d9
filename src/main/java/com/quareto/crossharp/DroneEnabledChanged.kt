/*
 * Handles the drone on/off switch: it stops playback on the shared MidiNotePlayer, clears the
 * preview flag, then saves the new enabled value on this variation.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DroneEnabledChanged(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
    private val dronePreviewing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MidiNotePlayer.shared.stopPlayback()
        dronePreviewing.value = false
        state.updateVariation(song.id, variation.id, DroneEnabledUpdate(enabled))
    }
}
