/*
 * Compose effect cleanup that stops the shared MIDI player on dispose, but only while the drone
 * preview flag reads true.
 */
package com.quareto.crossharp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DronePreviewDisposable(
    private val dronePreviewing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (dronePreviewing.value) {
            MidiNotePlayer.shared.stopPlayback()
        }
    }
}
