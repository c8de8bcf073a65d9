/*
 * Cleanup result for a disposable effect that calls stop, not close, on the audio input.
 */
package com.quareto.crossharp

import androidx.compose.runtime.DisposableEffectResult

internal class AudioInputStopDisposable(
    private val audioInput: AndroidAudioInput,
) : DisposableEffectResult {
    override fun dispose() {
            audioInput.stop()
        }
}
