/*
 * Handles a drone octave choice by stopping any MIDI playback and clearing the preview flag, then
 * storing the octave on this variation through WithDroneOctave.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DroneOctaveSetter(
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
    private val dronePreviewing: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(octave: String) {
                                    MidiNotePlayer.shared.stopPlayback()
                                    dronePreviewing.value = false
                                    // WithDroneOctave parses the octave with toInt, so text that
                                    // is not a whole number throws NumberFormatException.
                                    state.updateVariation(song.id, variation.id, WithDroneOctave(octave))
    }
}
