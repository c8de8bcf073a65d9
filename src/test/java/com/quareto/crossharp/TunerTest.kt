/*
 * Tests the tuner with a sine-wave source in place of the microphone, fed to Robolectric's
 * AudioRecord shadow while the test changes the frequency. It then checks the note name, cents and
 * guidance on screen. In the RuleChain, the outer resource grants the record permission, saves
 * C-harp preferences at A4 = 440 Hz and installs the source before the compose rule launches the
 * activity; it clears the source afterwards. The tests show that recording has stopped when the
 * read counter stays still for 300 ms. The last test calls tunerGuidance directly on readings just
 * inside and just outside 5 cents.
 */
package com.quareto.crossharp

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class TunerTest {
    /** A microphone playing a sine wave of [hz] (0 is silence) in real time; counts reads. */
    private object Microphone : ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the test thread writes these values while the tuner's audio thread
         * reads them.
         */
        @Volatile var hz = 0.0
        @Volatile var reads = 0
        /**
         * Kept between reads so the wave stays continuous from one buffer to the next.
         */
        private var phase = 0.0
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            reads++
            for (i in 0 until sizeInShorts) {
                // An amplitude of 12 000 stays well inside the 16-bit range.
                audioData[offsetInShorts + i] = if (hz == 0.0) 0 else (sin(phase) * 12_000).toInt().toShort()
                // Advances 2π·hz / 44 100 per sample, about 0.0627 rad at 440 Hz; wrapping at 2π
                // stops the phase from growing without bound.
                phase = (phase + 2 * PI * hz / 44_100) % (2 * PI)
            }
            // Sleeps as long as the samples would take to play, so 4410 samples take 100 ms.
            Thread.sleep(sizeInShorts * 1000L / 44_100)
            return sizeInShorts
        }
    }

    /**
     * Not a rule on its own; the chain below wraps it.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    /** A4 = 440 Hz on a C harp, saved before the app starts; the microphone is allowed. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            CrossHarpPreferences.save(app, CrossHarpPreferenceSnapshot(HarpSettingsSnapshot("C", "Standard Richter", 1, "Major", false, 440), SheetMusicPageSize.USLetter))
            Microphone.hz = 0.0
            Microphone.reads = 0
            ShadowAudioRecord.setSource(Microphone)
        }
        override fun after() = ShadowAudioRecord.clearSource()
    }).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the number before the first space in the text that contains "cents error".
     */
    private fun cents(): Double = compose.onNodeWithText("cents error", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringBefore(" ").toDouble()

    /**
     * Waits for idle, then compares the counter across 300 ms; a source that is still being read
     * in real time would add reads in that time.
     */
    private fun assertNotRecording() {
        compose.waitForIdle()
        val reads = Microphone.reads
        Thread.sleep(300)
        assertEquals(reads, Microphone.reads)
    }

    @Test
    fun a4IsShownInTuneThenSharpAndSilenceClearsIt() {
        compose.onNodeWithText("Tuner").performClick()
        compose.onNodeWithText("Start Tuning").performClick()
        Microphone.hz = 440.0
        waitFor("In tune")
        compose.onNodeWithText("A4").assertExists()
        assertTrue(abs(cents()) < 2.0)
        assertEquals(2, compose.onAllNodesWithText("440.00 Hz").fetchSemanticsNodes().size)
        compose.onNodeWithText("-3''").assertExists()

        Microphone.hz = 452.0
        waitFor("Too sharp: bend it lower ↓")
        compose.onNodeWithText("A4").assertExists()
        // 1200 × log2(452 / 440) ≈ 46.6 cents; the wait allows ±2 cents.
        compose.waitUntil(5_000) { abs(cents() - 46.6) < 2.0 }

        Microphone.hz = 0.0
        waitFor("Play a note")
        compose.onNodeWithText("A4").assertDoesNotExist()

        compose.onNodeWithText("Stop Tuning").performClick()
        compose.onNodeWithText("Start Tuning").assertExists()
        assertNotRecording()
    }

    @Test
    fun sendingTheAppToTheBackgroundStopsRecording() {
        compose.onNodeWithText("Tuner").performClick()
        compose.onNodeWithText("Start Tuning").performClick()
        // Waits until recording is running before the activity is sent to the background.
        compose.waitUntil(5_000) { Microphone.reads > 2 }
        // CREATED stops the activity, and recording must stop with it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertNotRecording()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val reads = Microphone.reads
        // Returning to RESUMED must start reading again.
        compose.waitUntil(5_000) { Microphone.reads > reads }
    }

    @Test
    fun withoutThePermissionStartAsksForItAndDoesNotListen() {
        // The permission is denied after launch, so the denial is in force by the time Start is
        // tapped.
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Tuner").performClick()
        compose.onNodeWithText("Start Tuning").performClick()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        compose.onNodeWithText("Start Tuning").assertExists()
        assertEquals(0, Microphone.reads)
    }

    @Test
    fun guidanceTurnsFromInTuneToSharpOrFlatPastFiveCents() {
        // 441.27 Hz is about 4.99 cents sharp; the checks show that 5.0 cents still counts as in
        // tune and 5.1 cents either way does not.
        assertEquals("In tune", tunerGuidance(TunerReading(69, 441.27, 5.0, 1.0), true).first)
        assertEquals("Too sharp: bend it lower ↓", tunerGuidance(TunerReading(69, 441.3, 5.1, 1.0), true).first)
        assertEquals("Too flat: ease the bend, raise it ↑", tunerGuidance(TunerReading(69, 438.7, -5.1, 1.0), true).first)
    }
}
