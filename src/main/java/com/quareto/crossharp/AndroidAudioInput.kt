package com.quareto.crossharp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Records mono 16-bit PCM from the microphone on a worker thread and posts what the
 * [PitchTracker] hears to `state.tunerReading` on the main thread.
 */
class AndroidAudioInput(private val context: Context, private val state: CrossHarpState) {
    private val tracker = PitchTracker()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile private var running = false

    /** Starts recording, with the tracker set to the current harp's range and A4. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        val pitches = state.harmonica.notesInHoleOrder.map { it.absolutePitch.toDouble() }
        val a4 = state.a4Frequency.toDouble()
        tracker.configure(PitchTracker.hzFromMidi(pitches.min(), a4), PitchTracker.hzFromMidi(pitches.max(), a4), a4)
        val minimumBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minimumBuffer, frameSize * 4),
        )
        recorder.startRecording()
        record = recorder
        running = true
        worker = Thread({ listen(recorder) }, "tuner-audio").also { it.start() }
    }

    /** Reads frames until stopped; frame times come from the sample count, so they follow the audio clock. */
    private fun listen(recorder: AudioRecord) {
        val pcm = ShortArray(frameSize)
        val frame = FloatArray(frameSize)
        val startNanos = System.nanoTime()
        var samplesRead = 0L
        while (running) {
            val count = recorder.read(pcm, 0, frameSize)
            if (count <= 0) continue
            for (index in 0 until count) frame[index] = pcm[index] / 32768f
            samplesRead += count
            val update = tracker.process(frame.copyOf(count), sampleRate, startNanos + samplesRead * 1_000_000_000L / sampleRate)
            when (update) {
                is PitchUpdate.Reading -> mainHandler.post { if (running) state.tunerReading = update.value }
                PitchUpdate.Silence -> mainHandler.post { state.tunerReading = null }
                null -> Unit
            }
        }
    }

    /** Stops recording, waits for the reader thread and clears the shown reading. */
    fun stop() {
        if (!running && record == null) return
        running = false
        record?.stop()
        worker?.join()
        record?.release()
        record = null
        worker = null
        state.tunerReading = null
    }

    /** Stops recording and drops readings that were posted but not yet shown. */
    fun close() {
        stop()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val sampleRate = 44_100
        const val frameSize = 2_048
    }
}

/**
 * Gives the tuner's start/stop action: asks for the microphone permission when it is missing,
 * then flips `state.tunerEnabled`.
 */
@Composable
fun rememberMicrophoneToggle(state: CrossHarpState): () -> Unit {
    val context = LocalContext.current
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) state.tunerEnabled = true
    }
    return remember(state, context, permission) {
        {
            if (state.tunerEnabled || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                state.tunerEnabled = !state.tunerEnabled
            } else {
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
