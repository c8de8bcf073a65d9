/*
 * DisposableEffect body that sets nothing up and, on dispose, stops the shared MIDI player
 * unconditionally, unlike DronePreviewDisposable, which checks its preview flag first.
 */
package com.quareto.crossharp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object SongVariationPlayerDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                MidiNotePlayer.shared.stopPlayback()
            }
        }
    }
}
