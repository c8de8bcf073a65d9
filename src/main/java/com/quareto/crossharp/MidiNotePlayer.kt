/*
 * Turns MIDI note numbers into 16-bit mono PCM at 44.1 kHz and plays it through a static
 * AudioTrack. There are three public kinds of playback: single notes or scales, timed scores with
 * an optional count-in and drone, and a drone preview. Each one validates its input on the
 * caller's thread, takes a new request number and releases the current track. It then hands
 * synthesis to one background thread. That worker builds the whole buffer, writes it to a fresh
 * track, and starts it only if no newer request or stop has happened since. Only one track is kept
 * in currentTrack, and it is swapped under a lock.
 */
package com.quareto.crossharp

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlin.math.sin

/**
 * Synthesizes MIDI notes into short PCM samples and plays them without ever
 * blocking the UI thread. A monotonically increasing request number prevents an
 * older audio buffer from starting after the user has tapped a newer note.
 */
class MidiNotePlayer : AutoCloseable {
    /**
     * Each voice selects a waveform in toneValueForPhase; drones always use SoftReed whatever
     * voice is selected.
     */
    enum class InstrumentVoice {
        CurrentTone,
        SoftReed,
        HarmonicaLike
    }

    /**
     * The count-in plays count clicks spaced quarterNotesPerCount quarter notes apart. For
     * example, count 4 with 1.0 at 120 bpm gives 2 seconds of clicks before the melody.
     */
    data class CountIn(val count: Int, val quarterNotesPerCount: Double)
    data class DroneTone(val midiNote: Int, val velocity: Double)
    data class Drone(val tones: List<DroneTone>, val volume: Double)
    /**
     * Start and duration are in ticks, which are converted to seconds using the ticksPerQuarter
     * and bpm passed to playScore.
     */
    data class ScoreEvent(
        val startTick: Int,
        val durationTicks: Int,
        val midiNote: Int,
        val noteId: Int
    )

    /**
     * A single worker thread runs synthesis jobs one at a time in submission order. As a daemon,
     * it does not keep the process alive.
     */
    private val playbackExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "CrossHarpNotePlayer").apply { isDaemon = true }
    }

    /**
     * Every play or stop call increments this counter, and a worker plays its buffer only if its
     * captured value is still the latest.
     */
    private val requestNumber = AtomicInteger(0)
    /**
     * Guards currentTrack, and makes the worker's final request check and play() atomic with
     * respect to stopPlayback.
     */
    private val lock = Any()
    private var currentTrack: AudioTrack? = null

    /**
     * This is read once when a request is submitted, so changing it affects only later requests.
     */
    var selectedInstrument: InstrumentVoice = InstrumentVoice.CurrentTone

    var masterVolume: Double = 1.0
        set(value) { field = value.coerceIn(0.0, 1.0) }

    /**
     * Volatile because the worker thread writes failures here after the calling method has already
     * returned. Each play request resets it first.
     */
    @Volatile
    var lastError: String = ""
        private set

    /**
     * Plays a single note as a one-element sequence with no gap. With the default 0.58 s, that is
     * 25578 samples.
     */
    fun playNote(midiNote: Int, currentA4Hz: Double, velocity: Int = 127, durationSeconds: Double = 0.58) {
        playNotes(
            notes = intArrayOf(midiNote),
            currentA4Hz = currentA4Hz,
            velocity = velocity,
            secondsPerNote = durationSeconds,
            gapSeconds = 0.0
        )
    }

    /**
     * With the defaults, three notes take 3 × 10584 note samples plus 2 × 1323 gap samples, which
     * is 34398 samples.
     */
    fun playScale(notes: IntArray, currentA4Hz: Double, velocity: Int = 127, secondsPerNote: Double = 0.24, gapSeconds: Double = 0.03) {
        playNotes(notes, currentA4Hz, velocity, secondsPerNote, gapSeconds)
    }

    /**
     * Validation failures set lastError and return without touching the current track. Synthesis
     * errors surface in lastError later, from the worker.
     */
    fun playScore(events: List<ScoreEvent>, ticksPerQuarter: Int, bpm: Int, currentA4Hz: Double, countIn: CountIn? = null, melodyEnabled: Boolean = true, drone: Drone? = null) {
        lastError = ""
        if (events.isEmpty()) {
            lastError = "There are no recognized notes to play."
            return
        }
        if (ticksPerQuarter <= 0 || bpm <= 0 || currentA4Hz.isNaN() || currentA4Hz.isInfinite() || currentA4Hz <= 0.0) {
            lastError = "The playback timing is invalid."
            return
        }

        // The counter is incremented before the old track is released, so any job still
        // synthesizing for an earlier request fails its check and discards its buffer.
        val requestId = requestNumber.incrementAndGet()
        synchronized(lock) {
            releaseTrack(currentTrack)
            currentTrack = null
        }

        // Copies the list so that changes the caller makes after this returns cannot affect the
        // worker.
        val safeEvents = events.toList()
        val voice = selectedInstrument
        val volume = masterVolume

        playbackExecutor.execute {
            try {
                val samples = createScoreSamples(safeEvents, ticksPerQuarter, bpm, currentA4Hz, voice, volume, countIn, melodyEnabled, drone)
                // This first check skips creating a track when the buffer is already stale after a
                // possibly long synthesis.
                if (requestId != requestNumber.get()) return@execute

                val track = createTrack(samples.size)
                // In static mode the whole buffer must be written before play(); a short write
                // leaves the song incomplete, so the track is dropped.
                if (track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING) != samples.size) {
                    releaseTrack(track)
                    lastError = "The complete song could not be written to the audio player."
                    return@execute
                }

                synchronized(lock) {
                    // Checked again under the lock because stopPlayback or a newer request may
                    // have run between the first check and here.
                    if (requestId != requestNumber.get()) {
                        releaseTrack(track)
                        return@execute
                    }
                    currentTrack = track
                    track.setVolume(1.0f)
                    track.play()
                }
            } catch (error: Exception) {
                // This also reports the require message from createScoreSamples when a passage
                // exceeds eight minutes.
                lastError = error.message ?: "The song could not be played."
            }
        }
    }

    /**
     * Plays only the drone, starting at sample 0. Unlike the other entry points, it does no
     * validation of the A4 value.
     */
    fun playDronePreview(drone: Drone, currentA4Hz: Double, durationSeconds: Double = 8.0) {
        lastError = ""
        val requestId = requestNumber.incrementAndGet()
        synchronized(lock) {
            releaseTrack(currentTrack)
            currentTrack = null
        }

        playbackExecutor.execute {
            try {
                // The length is clamped to 1–30 s; the default 8 s gives 352800 samples.
                val sampleCount = (durationSeconds.coerceIn(1.0, 30.0) * SAMPLE_RATE).toInt()
                val samples = ShortArray(sampleCount)
                mixDrone(samples, drone, currentA4Hz, 0, sampleCount)
                if (requestId != requestNumber.get()) return@execute

                val track = createTrack(samples.size)
                if (track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING) != samples.size) {
                    releaseTrack(track)
                    lastError = "The Shruti Box preview could not be written to the audio player."
                    return@execute
                }
                synchronized(lock) {
                    if (requestId != requestNumber.get()) {
                        releaseTrack(track)
                        return@execute
                    }
                    currentTrack = track
                    track.setVolume(1.0f)
                    track.play()
                }
            } catch (error: Exception) {
                lastError = error.message ?: "The Shruti Box could not be played."
            }
        }
    }

    /**
     * Bumping the counter makes queued or in-progress jobs discard their buffers, and the lock
     * ensures no job can start playing concurrently.
     */
    fun stopPlayback() {
        requestNumber.incrementAndGet()
        synchronized(lock) {
            releaseTrack(currentTrack)
            currentTrack = null
        }
    }

    /**
     * shutdownNow interrupts the worker after the current track has been released.
     */
    override fun close() {
        stopPlayback()
        playbackExecutor.shutdownNow()
    }

    private fun playNotes(notes: IntArray, currentA4Hz: Double, velocity: Int, secondsPerNote: Double, gapSeconds: Double) {
        lastError = ""
        if (notes.isEmpty()) {
            lastError = "There are no notes to play."
            return
        }
        // Notes outside the MIDI range reject the whole request, whereas playScore silently skips
        // such events.
        if (notes.any { it !in 0..127 }) {
            lastError = "Every MIDI note must be between 0 and 127."
            return
        }
        if (currentA4Hz.isNaN() || currentA4Hz.isInfinite() || currentA4Hz <= 0.0) {
            lastError = "The A4 reference frequency is invalid."
            return
        }

        val requestId = requestNumber.incrementAndGet()
        synchronized(lock) {
            // Stop and drop the previous track before starting a new request.
            releaseTrack(currentTrack)
            currentTrack = null
        }

        // Copies the array so the worker is isolated from later changes by the caller.
        val safeNotes = notes.copyOf()
        val voice = selectedInstrument
        val volume = masterVolume

        playbackExecutor.execute {
            try {
                val samples = createSamples(safeNotes, currentA4Hz, velocity, secondsPerNote, gapSeconds, voice, volume)
                if (requestId != requestNumber.get()) return@execute

                val track = createTrack(samples.size)
                if (track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING) != samples.size) {
                    releaseTrack(track)
                    lastError = "The complete note could not be written to the audio player."
                    return@execute
                }

                synchronized(lock) {
                    if (requestId != requestNumber.get()) {
                        releaseTrack(track)
                        return@execute
                    }
                    currentTrack = track
                    track.setVolume(1.0f)
                    track.play()
                }
            } catch (error: Exception) {
                lastError = error.message ?: "The note could not be played."
            }
        }
    }

    /**
     * Writes notes back to back with zero-filled gaps between them. Each note gets a 15 ms linear
     * attack and a fade-out over its final samples.
     */
    private fun createSamples(
        notes: IntArray,
        currentA4Hz: Double,
        velocity: Int,
        secondsPerNote: Double,
        gapSeconds: Double,
        voice: InstrumentVoice,
        volume: Double
    ): ShortArray {
        // The note length is raised to at least 0.05 s, while the fade length below is computed
        // from the unclamped secondsPerNote.
        val noteDuration = secondsPerNote.coerceAtLeast(0.05)
        val totalNoteSamples = (noteDuration * SAMPLE_RATE).toInt()
        val totalGapSamples = (gapSeconds.coerceAtLeast(0.0) * SAMPLE_RATE).toInt()
        // The gap count is one fewer than the note count, so there is no trailing gap.
        val samples = ShortArray(notes.size * totalNoteSamples + (notes.size - 1).coerceAtLeast(0) * totalGapSamples)
        val clampedVelocity = velocity.coerceIn(0, 127)
        val normalized = clampedVelocity / 127.0
        val rawAmplitude = OUTPUT_GAIN * volume * normalized
        // The fade is 28% of the note but at most 70 ms. At 0.24 s that is 0.0672 s, which is 2963
        // samples.
        val fadeSamples = (minOf(0.07, secondsPerNote * 0.28) * SAMPLE_RATE).toInt()
        var sampleIndex = 0

        notes.forEachIndexed { noteIndex, midiNote ->
            val frequency = currentA4Hz * 2.0.pow((midiNote - 69) / 12.0)
            for (n in 0 until totalNoteSamples) {
                // 15 ms is 661 samples with integer division, ramping linearly from 0 to 1.
                val attack = if (n < 15 * SAMPLE_RATE / 1_000) n.toDouble() / (15 * SAMPLE_RATE / 1_000) else 1.0
                // Within the fade region the smaller of attack and fade wins, so notes too short
                // for both still start and end at zero.
                val envelope = if (totalNoteSamples - n - 1 < fadeSamples) {
                    minOf(attack, (totalNoteSamples - n - 1).toDouble() / fadeSamples)
                } else {
                    attack
                }
                // The phase restarts from n = 0 for each note, so every note begins at zero phase.
                val phase = TWO_PI * frequency * n / SAMPLE_RATE
                val value = toneValueForPhase(phase, voice) * envelope * rawAmplitude
                samples[sampleIndex++] = (value * Short.MAX_VALUE)
                    .toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            }
            if (noteIndex < notes.lastIndex) {
                // The gap is already zero-filled, so the sample index simply advances.
                sampleIndex += totalGapSamples
            }
        }
        return samples
    }

    /**
     * Lays out count-in clicks, then the melody shifted by the count-in length, then the drone
     * under everything after the count-in. All of these are mixed additively into one buffer.
     */
    private fun createScoreSamples(events: List<ScoreEvent>, ticksPerQuarter: Int, bpm: Int, currentA4Hz: Double, voice: InstrumentVoice, volume: Double, countIn: CountIn?, melodyEnabled: Boolean, drone: Drone?): ShortArray {
        val secondsPerQuarter = 60.0 / bpm.toDouble()
        val secondsPerTick = secondsPerQuarter / ticksPerQuarter
        // Each event lasts at least one tick, so zero-length notes still extend the buffer.
        val melodyEnd = events.maxOf { it.startTick + it.durationTicks.coerceAtLeast(1) }
        val countInSeconds = countIn?.let {
            (it.count.coerceAtLeast(0) * it.quarterNotesPerCount.coerceAtLeast(0.0) * 60.0 / bpm)
        } ?: 0.0
        val trailingSilenceSeconds = 0.08
        val totalDuration = melodyEnd * secondsPerTick + countInSeconds + trailingSilenceSeconds
        // Caps the buffer at 480 s; the exception message reaches lastError through the worker's
        // catch.
        require(totalDuration <= 8 * 60.0) { "This passage is too long to play in one sequence." }
        val samples = ShortArray((totalDuration * SAMPLE_RATE).toInt().coerceAtLeast(1))
        val amplitude = OUTPUT_GAIN * volume
        val countInOffset = (countInSeconds * SAMPLE_RATE).toInt()

        if (melodyEnabled) events.sortedBy { it.startTick }.forEach { event ->
            if (event.midiNote !in 0..127) return@forEach
            // For example, at 120 bpm and 480 ticks per quarter, a note at tick 480 with a 2 s
            // count-in starts at 88200 + 22050 = 110250.
            val start = countInOffset + (event.startTick * secondsPerTick * SAMPLE_RATE).toInt().coerceAtLeast(0)
            // Clipped at the end of the buffer, and a note that starts beyond it gets count 0 and
            // is skipped.
            val count = minOf((event.durationTicks.coerceAtLeast(1) * secondsPerTick * SAMPLE_RATE).toInt(), samples.size - start).coerceAtLeast(0)
            if (count == 0) return@forEach
            // The 12 ms attack (529 samples) and 55 ms release (2425 samples) each shrink to a
            // third of the note for short notes.
            val attack = minOf(12 * SAMPLE_RATE / 1_000, count / 3).coerceAtLeast(1)
            val release = minOf(55 * SAMPLE_RATE / 1_000, count / 3).coerceAtLeast(1)
            val frequency = currentA4Hz * 2.0.pow((event.midiNote - 69) / 12.0)
            for (i in 0 until count) {
                val envelope = when { i < attack -> i.toDouble() / attack; i >= count - release -> (count - i - 1).toDouble() / release; else -> 1.0 }
                mixSample(samples, start + i, toneValueForPhase(TWO_PI * frequency * i / SAMPLE_RATE, voice) * envelope * amplitude)
            }
        }

        // Clicks are placed from sample 0, so they occupy the count-in region before
        // countInOffset.
        countIn?.let { settings ->
            if (settings.count > 0 && settings.quarterNotesPerCount > 0.0) {
                val clickInterval = settings.quarterNotesPerCount * secondsPerQuarter
                repeat(settings.count) { click ->
                    val clickStart = (click * clickInterval * SAMPLE_RATE).toInt()
                    val clickCount = minOf((0.10 * SAMPLE_RATE).toInt(), samples.size - clickStart).coerceAtLeast(0)
                    // The last click is pitched higher, at 1320 Hz instead of 880 Hz, to mark the
                    // beat before the melody.
                    val clickFrequency = if (click == settings.count - 1) 1_320.0 else 880.0
                    for (i in 0 until clickCount) {
                        // Each 100 ms (4410-sample) click decays linearly to silence.
                        val decay = 1.0 - i.toDouble() / clickCount.coerceAtLeast(1)
                        mixSample(samples, clickStart + i, sin(TWO_PI * clickFrequency * i / SAMPLE_RATE) * decay * 0.34)
                    }
                }
            }
        }

        // The drone runs from the end of the count-in through the trailing silence.
        drone?.let { mixDrone(samples, it, currentA4Hz, countInOffset, samples.size - countInOffset) }

        return samples
    }

    /**
     * Sums the drone's tones at start..start+length, clipped to the buffer. The attack is 180 ms
     * (7938 samples) and the release 220 ms (9702 samples), each shrinking to a third of the span
     * for short spans.
     */
    private fun mixDrone(
        samples: ShortArray,
        drone: Drone,
        currentA4Hz: Double,
        start: Int,
        length: Int
    ) {
        // Tones outside the MIDI range and tones with non-positive velocity are ignored.
        val tones = drone.tones.filter {
            it.midiNote in 0..127 && it.velocity > 0.0
        }
        if (tones.isEmpty() || length <= 0) return

        val count = minOf(length, samples.size - start).coerceAtLeast(0)
        val attack = minOf(180 * SAMPLE_RATE / 1_000, count / 3).coerceAtLeast(1)
        val release = minOf(220 * SAMPLE_RATE / 1_000, count / 3).coerceAtLeast(1)
        for (i in 0 until count) {
            val envelope = when {
                i < attack -> i.toDouble() / attack
                i >= count - release -> (count - i - 1).toDouble() / release
                else -> 1.0
            }
            // Each tone is weighted by its velocity, and the sum is divided by the number of tones
            // to keep the mix near a single tone's level.
            val harmonic = tones.sumOf { tone ->
                val frequency = currentA4Hz * 2.0.pow((tone.midiNote - 69) / 12.0)
                toneValueForPhase(
                    TWO_PI * frequency * i / SAMPLE_RATE,
                    InstrumentVoice.SoftReed
                ) * tone.velocity
            } / tones.size.coerceAtLeast(1)
            mixSample(
                samples,
                start + i,
                harmonic * envelope * drone.volume.coerceIn(0.0, 1.0) * 0.72
            )
        }
    }

    /**
     * Adds to whatever is already in the sample and saturates at the 16-bit limits instead of
     * wrapping. Out-of-range indices are ignored.
     */
    private fun mixSample(samples: ShortArray, index: Int, value: Double) {
        if (index !in samples.indices) return
        samples[index] = (samples[index] + (value * Short.MAX_VALUE).toInt())
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }

    /**
     * Each request gets its own track, sized exactly to its buffer, which releaseTrack later
     * frees.
     */
    private fun createTrack(sampleCount: Int): AudioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            // A static track holds the entire 16-bit mono sample buffer.
            .setBufferSizeInBytes(sampleCount * Short.SIZE_BYTES)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

    /**
     * Each divisor equals the sum of its harmonic weights: 1 + 0.25 + 0.08 = 1.33, and 1 + 0.38 +
     * 0.24 + 0.12 + 0.06 = 1.80. This keeps every voice within −1..1.
     */
    private fun toneValueForPhase(phase: Double, voice: InstrumentVoice): Double = when (voice) {
        InstrumentVoice.CurrentTone -> sin(phase)
        InstrumentVoice.SoftReed -> (
            sin(phase) +
                0.25 * sin(3.0 * phase) +
                0.08 * sin(5.0 * phase)
            ) / 1.33
        InstrumentVoice.HarmonicaLike -> (
            sin(phase) +
                0.38 * sin(2.0 * phase) +
                0.24 * sin(3.0 * phase) +
                0.12 * sin(4.0 * phase) +
                0.06 * sin(5.0 * phase)
            ) / 1.80
    }

    /**
     * Null is a no-op, so callers can pass currentTrack without checking it.
     */
    private fun releaseTrack(track: AudioTrack?) {
        track ?: return
        try {
            track.stop()
        } catch (ignored: IllegalStateException) {
            // stop() throws when the track was never properly initialized.
        }
        track.release()
    }

    companion object {
        /**
         * The Kotlin lazy initializer is synchronized by default, so concurrent first accesses
         * share one player.
         */
        val shared: MidiNotePlayer by lazy { MidiNotePlayer() }

        private const val SAMPLE_RATE = 44_100
        private const val OUTPUT_GAIN = 0.62
        private const val TWO_PI = Math.PI * 2.0
    }
}
