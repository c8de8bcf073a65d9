/*
 * Cleanup result for a disposable effect that calls close on the audio input when the effect ends.
 */
package com.quareto.crossharp

import androidx.compose.runtime.DisposableEffectResult

internal class AudioInputCloseDisposable(
    private val audioInput: AndroidAudioInput,
) : DisposableEffectResult {
    override fun dispose() {
            audioInput.close()
        }
}
