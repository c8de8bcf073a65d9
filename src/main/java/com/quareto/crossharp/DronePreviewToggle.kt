/*
 * Toggles the drone preview from the shared flag: when the flag is set it stops playback,
 * otherwise it builds a drone from the given settings and starts playing it.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DronePreviewToggle(
    private val variation: SongVariation,
    private val droneSettings: SongDroneSettings,
    private val targetKey: String,
    private val dronePreviewing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (dronePreviewing.value) {
            MidiNotePlayer.shared.stopPlayback()
            dronePreviewing.value = false
        } else {
            // The preview uses the droneSettings passed in rather than those stored on the
            // variation.
            val previewVariation = variation.copy(droneSettings = droneSettings)
            val preview = droneForVariation(previewVariation, targetKey)
            // If droneForVariation returns null, nothing plays and the flag stays false, so the
            // button keeps its play label.
            if (preview != null) {
                MidiNotePlayer.shared.playDronePreview(
                    preview,
                    variation.settings.a4Frequency.toDouble()
                )
                dronePreviewing.value = true
            }
        }
    }
}
