/*
 * Tracks the pitch of an audio stream. process gates each block on loudness, finds its period by
 * normalised autocorrelation, converts it to a MIDI note and cents, and passes them to evaluate.
 * evaluate confirms note changes over several hits, smooths the cents, and returns a Reading only
 * on a visible change. processNoNote drops a held note 0.5 s after the last accepted one and
 * returns Silence once, 0.8 s after its timer starts. State persists in fields between calls;
 * configure sets the band and A4, then resets.
 */
package com.quareto.crossharp

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class PitchTracker(
    private var a4Frequency: Double = 442.0
) {
    /**
     * Null before the first accepted note and after the grace period ends; while it is null,
     * evaluate accepts the first note at once.
     */
    private var currentMidi: Int? = null
    private var displayedCents = 0.0
    private var hasDisplayedCents = false

    /**
     * The Hz pair bounds the lag search; the MIDI pair bounds accepted notes, widened by six below
     * and two above in process.
     */
    private var minimumDetectHz = 110.0
    private var maximumDetectHz = 1_300.0
    private var minimumMidi = 45
    private var maximumMidi = 88

    /**
     * Candidate new note (-1 for none) and how many detections have matched it so far.
     */
    private var pendingMidi: Int = -1
    private var pendingHits = 0

    /**
     * Nanosecond timestamps; 0 means unset.
     */
    private var lastAcceptedNanos = 0L
    private var noNoteStartedNanos = 0L
    private var lastDetectNanos = 0L
    private var detectStep = 4
    private var minimumDetectIntervalNanos = 64_000_000L

    /**
     * Last values returned; hasPublishedNoNote starts true so no Silence comes before a first
     * note.
     */
    private var lastPublishedMidi = -1
    private var lastPublishedCents = 0.0
    private var hasPublishedNoNote = true

    fun configure(minimumHz: Double, maximumHz: Double, a4Hz: Double) {
        a4Frequency = a4Hz.coerceIn(432.0, 445.0)
        // Low ranges use a finer lag step and a longer interval between detections.
        val padRatio = if (minimumHz < 100.0) {
            detectStep = 2
            minimumDetectIntervalNanos = 120_000_000L
            0.05
        } else {
            detectStep = 4
            minimumDetectIntervalNanos = 64_000_000L
            0.15
        }
        // The band is padded, then rounded inward to whole notes: 200–1000 Hz at A4 442 gives
        // 170–1150 Hz and MIDI 53 to 85.
        minimumDetectHz = minimumHz * (1.0 - padRatio)
        maximumDetectHz = maximumHz * (1.0 + padRatio)
        minimumMidi = ceil(midiFromHz(minimumDetectHz, a4Frequency)).toInt()
        maximumMidi = floor(midiFromHz(maximumDetectHz, a4Frequency)).toInt()
        reset()
    }

    fun process(
        samples: FloatArray,
        sampleRate: Int,
        timestampNanos: Long = System.nanoTime()
    ): PitchUpdate? {
        if (samples.isEmpty() || sampleRate <= 0) return processNoNote(timestampNanos)
        // Blocks that arrive within the interval of the last analysed one return null with no
        // state change.
        if (lastDetectNanos != 0L && timestampNanos - lastDetectNanos < minimumDetectIntervalNanos) return null
        lastDetectNanos = timestampNanos

        var meanSquare = 0.0
        var peak = 0.0
        samples.forEach { sample ->
            val value = sample.toDouble()
            val magnitude = abs(value)
            if (magnitude > peak) peak = magnitude
            meanSquare += value * value
        }
        val rms = sqrt(meanSquare / samples.size)
        // Quiet blocks count as no note without running the autocorrelation.
        if (rms < 0.001 || peak < 0.006) return processNoNote(timestampNanos)

        val detection = detectPitch(samples, sampleRate.toDouble(), detectStep)
            ?: return processNoNote(timestampNanos)
        val midi = midiFromHz(detection.hz, a4Frequency).roundToInt()
        val cents = centsOff(detection.hz, midi, a4Frequency)

        // Also requires a correlation score of at least 0.90.
        if (midi >= minimumMidi - 6 && midi <= maximumMidi + 2 && detection.score >= 0.90) {
            return evaluate(midi, detection.hz, cents, detection.score, timestampNanos)
        }

        return processNoNote(timestampNanos)
    }

    private fun evaluate(
        midi: Int,
        hz: Double,
        cents: Double,
        score: Double,
        timestampNanos: Long
    ): PitchUpdate? {
        val previous = currentMidi
        if (previous != null && midi != previous) {
            if (pendingMidi != midi) {
                pendingMidi = midi
                pendingHits = 1
            } else {
                pendingHits++
            }
            // A new note must be confirmed by several hits; large downward jumps need more.
            val interval = midi - previous
            val distance = abs(interval)
            // With 60 held, 62 needs 2 hits, 67 needs 3 and 53 (down 7) needs 6; until then no
            // Reading is returned, and the held note stays unless the grace period runs out.
            val requiredHits = if (interval < 0 && distance >= 7) 6 else if (distance <= 3) 2 else 3
            if (pendingHits < requiredHits) return processNoNote(timestampNanos)
        }

        if (previous == midi) {
            // Smoothing gives the new value a weight of 0.7: shown 10 and new 20 give 17.
            displayedCents = if (hasDisplayedCents) displayedCents * 0.3 + cents * 0.7 else cents
            hasDisplayedCents = true
        } else {
            currentMidi = midi
            displayedCents = cents
            hasDisplayedCents = true
        }
        // Acceptance clears the candidate and the no-note timer and re-arms Silence.
        pendingMidi = -1
        pendingHits = 0
        lastAcceptedNanos = timestampNanos
        noNoteStartedNanos = 0L
        hasPublishedNoNote = false

        val hasPitchChanged = midi != lastPublishedMidi
        val hasMeaningfulCentsChange = abs(displayedCents - lastPublishedCents) >= 2.0
        // The same note with cents within 2 of the last published, e.g. 5.0 then 6.5, returns
        // null.
        if (!hasPitchChanged && !hasMeaningfulCentsChange) return null
        lastPublishedMidi = midi
        lastPublishedCents = displayedCents
        return PitchUpdate.Reading(
            TunerReading(
                midi,
                hz,
                displayedCents,
                score
            )
        )
    }

    private fun processNoNote(timestampNanos: Long): PitchUpdate? {
        val graceExpired = lastAcceptedNanos != 0L && timestampNanos - lastAcceptedNanos >= 500_000_000L
        if (graceExpired) {
            currentMidi = null
            pendingMidi = -1
            pendingHits = 0
            hasDisplayedCents = false
            if (noNoteStartedNanos == 0L) noNoteStartedNanos = timestampNanos
        } else if (noNoteStartedNanos == 0L && !hasPublishedNoNote) {
            noNoteStartedNanos = timestampNanos
        }
        // Accepted at 0, dropout from 0.1 s: the note is cleared at 0.5 s and Silence is returned
        // once, at 0.9 s or later.
        if (!hasPublishedNoNote && noNoteStartedNanos != 0L &&
            timestampNanos - noNoteStartedNanos >= 800_000_000L
        ) {
            hasPublishedNoNote = true
            // This makes the next accepted note always count as changed.
            lastPublishedMidi = -1
            lastPublishedCents = 0.0
            return PitchUpdate.Silence
        }
        return null
    }

    /** Normalised autocorrelation over a coarse lag grid, refined around the
     *  best candidate of each lag bucket. */
    private fun detectPitch(
        samples: FloatArray,
        sampleRate: Double,
        stepSize: Int
    ): Detection? {
        val n = samples.size
        // At 48000 Hz and 170–1150 Hz, lags run from 42 to 282, capped at n - 1.
        val minLag = ceil(sampleRate / maximumDetectHz).toInt().coerceAtLeast(1)
        val maxLag = floor(sampleRate / minimumDetectHz).toInt().coerceAtMost(n - 1)
        if (maxLag <= minLag) return null

        // Keeping the best positive lag in each 50-lag bucket keeps candidates across the whole
        // period range; bucketLag 0 marks an empty bucket, since lags start at 1.
        val bucketCount = maxLag / 50 + 2
        val bucketLag = IntArray(bucketCount)
        val bucketScore = DoubleArray(bucketCount) { Double.NEGATIVE_INFINITY }
        var lag = minLag
        while (lag <= maxLag) {
            val value = lagScore(samples, lag, stepSize)
            if (value > 0.0) {
                val bucket = lag / 50
                if (value > bucketScore[bucket]) {
                    bucketScore[bucket] = value
                    bucketLag[bucket] = lag
                }
            }
            lag += stepSize
        }

        var bestLag = 0
        var bestScore = -1.0
        for (index in bucketScore.indices) {
            if (bucketLag[index] == 0) continue
            // Each candidate is re-scored at every lag within one coarse step, at stride 2.
            val lower = max(minLag, bucketLag[index] - stepSize)
            val upper = min(maxLag, bucketLag[index] + stepSize)
            for (fineLag in lower..upper) {
                val value = lagScore(samples, fineLag, 2)
                if (value > bestScore) {
                    bestScore = value
                    bestLag = fineLag
                }
            }
        }
        if (bestLag <= 0) return null

        // Avoid selecting a multiple of the true period: accept the shortest
        // local peak that is nearly as strong as the best one.
        for (lag in (minLag + 1) until bestLag) {
            val value = lagScore(samples, lag, 2)
            if (value >= bestScore * 0.985 &&
                value >= lagScore(samples, lag - 1, 2) &&
                value >= lagScore(samples, lag + 1, 2)
            ) {
                bestLag = lag
                bestScore = value
                break
            }
        }

        // Parabolic interpolation, used only when both neighbours lie in the band: neighbours 0.90
        // and 0.92 around a best of 0.95 shift the lag 0.125 toward the stronger side.
        var refinedLag = bestLag.toDouble()
        if (bestLag in (minLag + 1)..<maxLag) {
            val before = lagScore(samples, bestLag - 1, 2)
            val after = lagScore(samples, bestLag + 1, 2)
            val denominator = before - 2 * bestScore + after
            if (abs(denominator) > 1.0e-7) {
                val shift = 0.5 * (before - after) / denominator
                if (abs(shift) <= 1.0) refinedLag += shift
            }
        }
        if (refinedLag <= 0.0) return null

        // E.g. 48000 / 200.125 ≈ 239.85 Hz.
        return Detection(sampleRate / refinedLag, bestScore)
    }

    /**
     * Normalised correlation of the block with its lag-shifted self over the overlap, using every
     * stepSize-th pair; the result lies in −1..1 and is 0 for out-of-range lags or silent halves.
     */
    private fun lagScore(samples: FloatArray, lag: Int, stepSize: Int): Double {
        if (lag <= 0 || lag >= samples.size) return 0.0
        val limit = samples.size - lag
        var product = 0.0
        var earlyEnergy = 0.0
        var lateEnergy = 0.0
        var index = 0
        while (index < limit) {
            val early = samples[index].toDouble()
            val late = samples[index + lag].toDouble()
            product += early * late
            earlyEnergy += early * early
            lateEnergy += late * late
            index += stepSize.coerceAtLeast(1)
        }
        if (earlyEnergy <= 0.0 || lateEnergy <= 0.0) return 0.0
        return product / sqrt(earlyEnergy * lateEnergy)
    }

    /**
     * Clears tracking state and the throttle, so the next block is analysed at once; band and A4
     * stay as configured.
     */
    fun reset() {
        currentMidi = null
        displayedCents = 0.0
        hasDisplayedCents = false
        pendingMidi = -1
        pendingHits = 0
        lastAcceptedNanos = 0L
        noNoteStartedNanos = 0L
        lastDetectNanos = 0L
        lastPublishedMidi = -1
        lastPublishedCents = 0.0
        hasPublishedNoNote = true
    }

    private data class Detection(val hz: Double, val score: Double)

    companion object {
        /**
         * MIDI 69 is a4Hz, and 81 gives twice that.
         */
        fun hzFromMidi(midi: Double, a4Hz: Double): Double = a4Hz * 2.0.pow((midi - 69.0) / 12.0)

        fun midiFromHz(hz: Double, a4Hz: Double): Double = ln(hz / a4Hz) / ln(2.0) * 12.0 + 69.0

        /**
         * 445 Hz against note 69 at A4 442 is about +11.7 cents.
         */
        fun centsOff(hz: Double, nearestMidi: Int, a4Hz: Double): Double =
            ln(hz / hzFromMidi(nearestMidi.toDouble(), a4Hz)) / ln(2.0) * 1200.0
    }
}
