/*
 * Tests harmonica loading, pitch layout, scale coverage and the harp screen. The UI tests launch
 * MainActivity themselves and reach nodes through node. They measure the pitch of played buffers
 * with frequency. Owned harps are seeded in shared preferences, and an accelerometer is registered
 * before launch. The remaining tests call loadHarmonica, loadCustomHarmonica, availableOctaveCount
 * and scaleCoverage directly and compare MIDI pitches, bend counts and spellings.
 */
package com.quareto.crossharp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
@Config(shadows = [AudioTrackShortWrites::class])
class HarmonicaTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    /**
     * An empty rule, so each test can set up preferences or sensors before launching the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * onNode(hasScrollToNodeAction()) requires exactly one scrollable container. Scrolling it to
     * the match first makes the target reachable even if the container had not composed it, and
     * the second performScrollTo brings it fully into view.
     */
    private fun node(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { compose.onNode(matcher).performScrollTo() }

    /** Taps the middle of a circle-of-fifths wedge; wedge 1 is centred straight up, then clockwise. */
    private fun tapWedge(position: Int) = node(hasContentDescription("Circle of fifths")).performTouchInput {
        // Twelve 30° wedges. Screen y grows downward, so −90° points up and growing angles run
        // clockwise. Position 2 gives −60°, an offset of (0.15w, −0.26w) from the centre, up and
        // to the right.
        val angle = Math.toRadians(-90.0 + (position - 1) * 30.0)
        click(center + Offset(width * 0.3f * cos(angle).toFloat(), width * 0.3f * sin(angle).toFloat()))
    }

    /** Frequency of the 16-bit little-endian mono PCM, from its first to its last zero crossing. */
    private fun frequency(pcm: ByteArray): Double {
        val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Zero samples are dropped before pairing, so silence around the note adds no crossings.
        // withIndex keeps each sample's original position for the time span.
        val samples = ShortArray(buffer.remaining()).also { buffer.get(it) }.withIndex().filter { it.value.toInt() != 0 }
        val crossings = samples.zipWithNext().filter { (a, b) -> (a.value > 0) != (b.value > 0) }.map { it.second.index }
        // Each period has two sign changes: 21 crossings spanning 44,100 samples give 20 / 2 / 1 s
        // = 10 Hz. With no crossing last() throws, and a single one gives 0 / 0.
        return (crossings.size - 1) / 2.0 / ((crossings.last() - crossings.first()) / 44_100.0)
    }

    @Test
    fun userPicksAPaddyRichterInSecondPositionAndPlaysNotes() {
        // commit() writes synchronously, so the owned A Paddy Richter harp is stored before the
        // activity is launched.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cross_harp_preferences", Context.MODE_PRIVATE)
            .edit().putString("owned_harps_v1", """[{"key":"A","tuning":"Paddy Richter","customId":""}]""").commit()
        val written = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data }
        ActivityScenario.launch(MainActivity::class.java).use {
            node(hasText("A") and isSelectable()).performClick()
            node(hasText("Paddy Richter") and isSelectable()).performClick()
            tapWedge(1)
            node(hasText("Minor Pentatonic") and isSelectable()).performClick()
            node(hasText("Include bends")).performClick()
            node(hasText("Harmonica: A (Paddy Richter) • 1st Position • Song Key: A • Scale: Minor Pentatonic"))
            // Wedge 2 is 2nd position, and its song key E lies a fifth above the A harp.
            tapWedge(2)
            node(hasText("Harmonica: A (Paddy Richter) • 2nd Position • Song Key: E • Scale: Minor Pentatonic"))
            node(hasText("Complete octaves: 1 · Partial pitches: 9"))
            node(hasText("Octave 1"))

            // Hole 8's blow bend is the harp's only C: C6, MIDI 84.
            val cell = hasText("C") and hasClickAction() and !isSelectable()
            // Excluding selectable nodes keeps a chip with the same text from matching.
            node(cell).performClick()
            compose.waitUntil(10_000) { written.isNotEmpty() }
            // MIDI 84 is 15 semitones above A4 (69): 442 · 2^(15/12) ≈ 1051.3 Hz, checked within 1
            // Hz on the last buffer.
            assertEquals(442 * 2.0.pow(15 / 12.0), frequency(written.last()), 1.0)

            node(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(437f) }
            node(hasText("A4 = 437 Hz"))
            // Clearing makes the wait below see only buffers from the second press.
            written.clear()
            node(cell).performClick()
            compose.waitUntil(10_000) { written.isNotEmpty() }
            // 437 · 2^(15/12) ≈ 1039.4 Hz, about 12 Hz below the first reading, so the 1 Hz
            // tolerance tells the two apart.
            assertEquals(437 * 2.0.pow(15 / 12.0), frequency(written.last()), 1.0)
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun onItsSideTheHarmonicaFillsTheScreen() {
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        val sensors = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java))
        sensors.addSensor(accelerometer)
        ActivityScenario.launch(MainActivity::class.java).use {
            val rotationIcon = hasContentDescription("Rotate device for the landscape harmonica")
            compose.onNode(rotationIcon).assertExists()
            // Gravity along +x with almost nothing on y means the device lies on its side.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0.5f, 0f)).build())
            compose.onNode(rotationIcon).assertDoesNotExist()
            compose.onNodeWithText("Harp key").assertDoesNotExist()
            compose.onNodeWithText("C Harmonica").assertExists()
            // Bounds in the window are clipped to the screen between header and tabs: a hole number
            // lying wholly within it keeps its own size there, turned a quarter.
            for (hole in listOf("1", "10")) {
                val node = compose.onNodeWithText(hole).fetchSemanticsNode()
                // size is the node's untransformed layout size, while boundsInRoot is its
                // transformed box, so a quarter turn swaps width and height. The hole label is the
                // failure message.
                assertEquals(hole, node.size.height.toFloat(), node.boundsInRoot.width, 1f)
                assertEquals(hole, node.size.width.toFloat(), node.boundsInRoot.height, 1f)
            }
        }
    }

    @Test
    fun richterLayoutBendsDownToASemitoneAboveTheOtherReed() {
        val harp = loadHarmonica("C", "Standard Richter")
        assertEquals(listOf(60, 64, 67, 72, 76, 79, 84, 88, 91, 96), harp.holes.map { it.blow.absolutePitch })
        assertEquals(listOf(62, 67, 71, 74, 77, 81, 83, 86, 89, 93), harp.holes.map { it.draw.absolutePitch })
        // Each reed bends down to one semitone above the other reed in its hole. Hole 3 draw 71
        // over blow 67 gives 71 − 67 − 1 = 3 bends, hole 10 blow 96 over draw 93 gives 2, and hole
        // 5 (77 over 76) gives none.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 1, 1, 2), harp.holes.map { it.blowBends.size })
        assertEquals(listOf(1, 2, 3, 1, 0, 1, 0, 0, 0, 0), harp.holes.map { it.drawBends.size })
        assertEquals(listOf(70, 69, 68).map(::noteName), harp.holes[2].drawBends.map { it.displayName })
        assertEquals(listOf("-3'", "-3''", "-3'''"), harp.holes[2].drawBends.map { it.tab })
        assertEquals(listOf(95, 94), harp.holes[9].blowBends.map { it.absolutePitch })
        // Note ids must be unique across holes, reeds and bends.
        assertEquals(harp.notesInHoleOrder.size, harp.notesInHoleOrder.map { it.id }.toSet().size)
    }

    @Test
    fun registersAndKeysSetTheOctaveAndSpelling() {
        // Hole 1 blow is 65 for F but 55 for G. L lowers one octave, LL lowers two and H raises
        // one: LF = 65 − 12 = 53, and HG = 55 + 12 = 67.
        val holeOne = listOf("LLF", "LF", "F", "G", "LG", "HG", "F♯").map { loadHarmonica(it, "Standard Richter").holes[0].blow.absolutePitch }
        assertEquals(listOf(41, 53, 65, 55, 43, 67, 66), holeOne)
        // The register prefix is not part of the tonic key.
        assertEquals("F", loadHarmonica("LLF", "Standard Richter").tonicKey)
        // A flat key spells with flats: hole 2 draw on a B♭ harp bends F down to E♭.
        assertEquals("E♭", loadHarmonica("B♭", "Standard Richter").holes[1].drawBends[1].displayName)
    }

    @Test
    fun everyTuningNameLoadsAndAnUnknownOneThrows() {
        // associateWith loads every name in tuningNames, so any name that fails to load fails the
        // test.
        val harps = tuningNames.associateWith { loadHarmonica("C", it) }
        // Paddy Richter's hole 3 blow is 69 where the Richter layout above has 67. Country
        // Tuning's hole 5 draw is 78 where Richter has 77.
        assertEquals(69, harps.getValue("Paddy Richter").holes[2].blow.absolutePitch)
        assertEquals(78, harps.getValue("Country Tuning").holes[4].draw.absolutePitch)
        assertThrows(IllegalArgumentException::class.java) { loadHarmonica("C", "Solo") }
    }

    @Test
    fun customHarpIsBuiltFromItsReedNotes() {
        val config = SeydelConfig(
            "X", "Mine", listOf("Bb3", "D4", "F#4"), listOf("C4", "F4", "A4"),
            List(3) { false }, List(3) { false }, "", "", "",
        )
        val harp = loadCustomHarmonica(config)
        assertEquals("B♭", harp.tonicKey)
        assertEquals(listOf(58, 62, 66), harp.holes.map { it.blow.absolutePitch })
        // Hole 2 draw F4 (65) over blow D4 (62) bends to 64 and 63, spelled E and E♭. Hole 3 draw
        // A4 (69) over F♯4 (66) gives 68 and 67.
        assertEquals(listOf("E", "E♭"), harp.holes[1].drawBends.map { it.displayName })
        assertEquals(listOf(68, 67), harp.holes[2].drawBends.map { it.absolutePitch })
    }

    @Test
    fun coverageCountsOctavesWithAndWithoutBends() {
        val minorPentatonic = scales.first { it.name == "Minor Pentatonic" }
        val harp = loadHarmonica("A", "Paddy Richter")
        // E4..E5 needs hole 3's bent G.
        assertEquals(0, availableOctaveCount(harp, "E", minorPentatonic, false))
        assertEquals(1, availableOctaveCount(harp, "E", minorPentatonic, true))
        val state = CrossHarpState().apply { scale = scales.first { it.name == "None" } }
        // With scale None there is nothing to cover: zero complete octaves and zero partial
        // pitches.
        assertEquals(ScaleCoverageSummary(0, 0), scaleCoverage(state))
        state.scale = scales.first { it.name == "Major" }
        state.position = 1
        // C Richter, C major, no bends: only C5..C6 is complete (C4..C5 lacks F and A, C6..C7 lacks B).
        assertEquals(ScaleCoverageSummary(1, 11), scaleCoverage(state))
    }
}
