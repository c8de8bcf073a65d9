/*
 * Handles a drone key choice by stopping any MIDI playback, clearing the preview flag, then
 * storing the key on this song variation through WithDroneKey.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DroneKeySetter(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
    private val dronePreviewing: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(key: String) {
                                // Playback stops and the flag clears before the update, so the
                                // preview button reads as not playing after the key changes.
                                MidiNotePlayer.shared.stopPlayback()
                                dronePreviewing.value = false
                                state.updateVariation(song.id, variation.id, WithDroneKey(key))
    }
}
