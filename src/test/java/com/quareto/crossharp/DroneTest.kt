/*
 * Drives the shruti box through the UI, then checks droneForVariation directly. Every buffer
 * handed to the shadowed audio track is queued in written. sounding takes the oldest buffer and
 * tests each candidate pitch with a one-frequency Fourier sum, so each check uses up the next
 * buffer. The UI test changes tonal center, octave, volume and voices, and plays the drone alone
 * and under the song. It then recreates the activity and expects the settings back from the saved
 * library.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(AndroidJUnit4::class)
@Config(shadows = [AudioTrackShortWrites::class], qualifiers = "w411dp-h1500dp")
class DroneTest {
    /**
     * Order −2 puts this rule outside the Compose rule, whose default order is −1. Its observer is
     * therefore in place before the activity starts and stays until after teardown.
     */
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Thread-safe list: the audio listener appends while the test thread polls and removes from
     * the front.
     */
    private val written = CopyOnWriteArrayList<ByteArray>()

    /** Waits for the next buffer the track receives and gives the MIDI notes of [candidates] that sound in its second second. */
    private fun sounding(vararg candidates: Int): List<Int> {
        compose.waitUntil(20_000) { written.isNotEmpty() }
        // Samples are read as 16-bit little-endian. Indexing up to 88,199 below needs at least two
        // seconds at 44.1 kHz in this one buffer, or the buffer access throws.
        val pcm = ByteBuffer.wrap(written.removeAt(0)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return candidates.filter { midi ->
            val hz = 442 * 2.0.pow((midi - 69) / 12.0)
            var re = 0.0
            var im = 0.0
            // Correlates the second second with a cosine and a sine at the candidate's frequency,
            // taken from A4 = 442 Hz. MIDI 62, for example, gives about 295 Hz.
            for (i in 44_100 until 88_200) {
                re += pcm[i] * cos(2 * PI * hz * i / 44_100)
                im += pcm[i] * sin(2 * PI * hz * i / 44_100)
            }
            // Dividing by the sample count and by full scale 32,768 makes the magnitude
            // independent of window length and 16-bit range. Above 0.004 the pitch counts as
            // sounding.
            hypot(re, im) / 44_100 / 32_768 > 0.004
        }
    }

    private fun choose(row: String, option: String) {
        compose.node(hasText(row)).performClick()
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun userSetsUpPreviewsAndPlaysTheShrutiBoxAndFindsItAgain() {
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data }
        compose.openSong(SongFixtures.song())
        compose.node(hasText("Shruti box")).performClick()
        compose.node(hasText("▶ Play Shruti Box")).performClick()
        // The default drone for the D song is D3, A3 and D4, and the 54, 55 and 67 candidates must
        // stay silent.
        assertEquals(listOf(50, 57, 62), sounding(50, 54, 55, 57, 62, 67))
        compose.node(hasText("■ Stop Shruti Box")).performClick()
        compose.node(hasText("▶ Play Shruti Box"))

        choose("Tonal center", "G")
        choose("Root octave", "Octave 4")
        compose.node(SemanticsMatcher("volume") { it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.range == 0f..1f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.node(hasText("Overall volume · 50%"))
        choose("Voices", "Custom")
        choose("Perfect 5th", "Major 3rd")
        compose.node(hasText("▶ Play Shruti Box")).performClick()
        // Root G4 (67), the major third B4 (71) in place of the 5th, and the octave G5 (79). 74,
        // the D5 that was replaced, must be absent.
        assertEquals(listOf(67, 71, 79), sounding(67, 71, 74, 79))

        // The song with the drone under it: G5 sounds only from the drone.
        compose.mainClock.autoAdvance = false
        compose.node(hasText("▶ Play")).performClick()
        assertEquals(listOf(79), sounding(79, 80))
        // With the clock paused, one frame is advanced by hand so the stop control is composed
        // before it is clicked.
        compose.mainClock.advanceTimeByFrame()
        compose.node(hasText("■ Stop")).performClick()
        compose.mainClock.autoAdvance = true

        val library = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "CrossHarpSongLibrary.json")
        // Waits until the library file holds the new root octave, so the recreated activity reads
        // saved settings rather than racing the write.
        compose.waitUntil(5_000) { library.readText().contains("\"rootOctave\":4") }
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Songs").performClick()
        compose.onNodeWithText("The Test Reel").performClick()
        listOf("G", "Custom", "Octave 4", "Major 3rd", "Overall volume · 50%").forEach { compose.node(hasText(it)) }
    }

    @Test
    fun droneTonesFollowTheTonalCenterOctaveAndVoices() {
        val variation = SongFixtures.song().variations.first()
        val drone = SongDroneSettings(enabled = true)
        assertEquals(listOf(50, 57, 62), droneForVariation(variation.copy(droneSettings = drone), "D")!!.tones.map { it.midiNote })
        assertEquals(listOf(55, 62, 67), droneForVariation(variation.copy(droneSettings = drone.copy(tonalCenterOverride = "G")), "D")!!.tones.map { it.midiNote })
        val custom = drone.copy(preset = DronePreset.Custom, rootOctave = 2, customTones = listOf(DroneToneSetting(3, -1, 0.2), DroneToneSetting(7, enabled = false)))
        // 29 matches D2 (38) plus 3 semitones minus one octave, at velocity 0.2. The disabled 5th
        // contributes nothing.
        assertEquals(listOf(29 to 0.2), droneForVariation(variation.copy(droneSettings = custom), "D")!!.tones.map { it.midiNote to it.velocity })
        // No drone settings, a disabled drone, or a custom drone with every tone off each give
        // null.
        assertNull(droneForVariation(variation, "D"))
        assertNull(droneForVariation(variation.copy(droneSettings = drone.copy(enabled = false)), "D"))
        assertNull(droneForVariation(variation.copy(droneSettings = custom.copy(customTones = custom.customTones.map { it.copy(enabled = false) })), "D"))
        assertTrue(droneIntervalNames.size == 12 && droneIntervalNames[7] == "Perfect 5th")
    }
}
