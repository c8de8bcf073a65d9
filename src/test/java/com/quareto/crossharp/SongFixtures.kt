/*
 * Shared helpers for the app's Robolectric and Compose UI tests: a Robolectric shadow that routes
 * 16-bit AudioTrack writes into the byte-write path, Compose test-rule extensions, and score and
 * song fixtures. openSong writes the library to storage before recreating the activity, so the
 * restarted app finds the song there. It then taps the Songs tab and the song's title.
 * SongFixtures turns a table of notes into the score JSON that RecognizedScore.decode reads. song
 * wraps that JSON, or any JSON passed in, in two variations that differ only in harp key.
 */
package com.quareto.crossharp

import android.content.Context
import android.media.AudioTrack
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack shadow hears byte writes only; this passes 16-bit writes on to it as bytes. */
@Implements(AudioTrack::class)
class AudioTrackShortWrites : ShadowAudioTrack() {
    /**
     * Called in place of AudioTrack's native 16-bit write; it repacks the samples as bytes and
     * reports the result in shorts.
     */
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        // Each short takes two bytes, so 1024 samples need a 2048-byte buffer, with each sample's
        // low byte first.
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The short view writes into the same backing array, in the byte order set above, copying
        // only the requested range starting at offsetInShorts.
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        // The byte write reports bytes, so halving it gives the caller a count in shorts; 2048
        // bytes written comes back as 1024.
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 2
    }
}

/** Scrolls the screen's list to the node [matcher] finds and returns it. */
fun AndroidComposeTestRule<*, *>.node(matcher: SemanticsMatcher) =
    onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { onNode(matcher) }

/** Saves [song] in the library, starts the app anew and opens the song from the Songs tab. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.openSong(song: SongSummary) {
    // The library is saved as a list holding only this song.
    SongLibraryStore.save(ApplicationProvider.getApplicationContext<Context>(), listOf(song))
    // Recreating the activity makes the app read the library back from storage rather than from
    // memory.
    activityRule.scenario.recreate()
    onNodeWithText("Songs").performClick()
    // The title must be visible on the Songs tab without scrolling for this click to find it.
    onNodeWithText(song.title).performClick()
}

/** A small score in the JSON that [RecognizedScore.decode] reads, and songs built on it. */
object SongFixtures {
    /**
     * Ticks in one 4/4 bar: 4 quarters × 960 ticks per quarter = 3840.
     */
    private const val bar = 3840

    /**
     * Fields are measure index, start tick within the measure, MIDI pitch, length in ticks,
     * duration kind and dotted flag; a dotted quarter is 960 × 1.5 = 1440 ticks.
     */
    private data class N(val measure: Int, val start: Int, val midi: Int, val ticks: Int, val kind: String, val dot: Boolean)

    /** Bars 1–2 repeat, bar 4 ends the tune. */
    private val notes = listOf(
        N(0, 0, 62, 960, "quarter", false), N(0, 960, 66, 960, "quarter", false),
        N(0, 1920, 69, 960, "quarter", false), N(0, 2880, 74, 960, "quarter", false),
        N(1, 0, 76, 480, "eighth", false), N(1, 480, 74, 480, "eighth", false),
        N(1, 960, 73, 480, "eighth", false), N(1, 1440, 71, 480, "eighth", false),
        N(1, 1920, 69, 1920, "half", false),
        N(2, 0, 67, 1440, "quarter", true), N(2, 1440, 66, 480, "eighth", false),
        N(2, 1920, 64, 960, "quarter", false),
        N(3, 0, 72, 960, "quarter", false), N(3, 960, 62, 2880, "half", true),
    )

    /**
     * Every measure fills 3840 ticks; for example, measure 2 holds 1440 + 480 + 960 ticks of notes
     * and then the 960-tick rest at tick 2880.
     */
    val scoreJson: String = JSONObject().apply {
        put("ticksPerQuarter", 960)
        /**
         * Two sharps, the signature of D major, which matches the songs' tune key "D".
         */
        put("keySignature", JSONObject().put("fifths", 2))
        put("timeSignature", JSONObject().put("beats", 4).put("beatType", 4))
        /**
         * The barline flags agree with the repeat region below: the repeat opens at measure 0,
         * closes at measure 1, and measure 3 has the final barline.
         */
        put("measures", JSONArray((0..3).map {
            JSONObject().put("id", it).put("expectedDurationTicks", bar).put("detectedDurationTicks", bar)
                .put("repeatStart", it == 0).put("repeatEnd", it == 1).put("finalBarline", it == 3)
        }))
        /**
         * With two passes, measures 0–1 are played twice.
         */
        put("repeatRegions", JSONArray().put(JSONObject().put("startMeasureId", 0).put("endMeasureId", 1).put("passes", 2)))
        /**
         * Note ids come from list positions, so 4–7 are the four eighths of measure 1, beamed
         * once.
         */
        put("beamGroups", JSONArray().put(JSONObject().put("id", 1).put("noteIds", JSONArray(listOf(4, 5, 6, 7))).put("beamCount", 1)))
        /**
         * The rest fills the last beat of measure 2, right after the quarter that ends at tick
         * 2880.
         */
        put("rests", JSONArray().put(JSONObject().put("id", 100).put("measureId", 2).put("startTick", 2880).put("durationTicks", 960).put("durationKind", "quarter")))
        /**
         * Ids run 0–13 in table order; eighths get one beam, which keeps them in step with the
         * beam group above.
         */
        put("notes", JSONArray(notes.mapIndexed { id, (measure, start, midi, ticks, kind, dot) ->
            JSONObject().put("id", id).put("measureId", measure).put("startTick", start).put("midi", midi)
                .put("durationTicks", ticks).put("durationKind", kind).put("augmentationDot", dot)
                .put("beamCount", if (kind == "eighth") 1 else 0)
        }))
    }.toString()

    /** [bars] bars of four quarter notes C4, D4, E4, F4 in C major, for a score of many systems. */
    fun longScoreJson(bars: Int): String = JSONObject().apply {
        // Only ids and expected lengths are set here; the other measure fields are left out of the
        // JSON.
        put("measures", JSONArray((0 until bars).map { JSONObject().put("id", it).put("expectedDurationTicks", bar) }))
        // Note i goes to measure i / 4 at tick (i % 4) × 960; note 9, for example, lands in
        // measure 2 at tick 960 with MIDI 62 (D4).
        put("notes", JSONArray((0 until bars * 4).map {
            JSONObject().put("id", it).put("measureId", it / 4).put("startTick", it % 4 * 960).put("midi", intArrayOf(60, 62, 64, 65)[it % 4])
        }))
    }.toString()

    /**
     * Every fixture variation shares these values; only the harp key changes.
     */
    fun settings(key: String = "C") = HarpSettingsSnapshot(key, "Standard Richter", 2, "Major", false, 442)

    /**
     * Both variations are in the tune key D at 120 BPM, with one on the default key and one on an
     * A harp; passing null as json gives variations with no score.
     */
    fun song(title: String = "The Test Reel", json: String? = scoreJson) = SongSummary(
        title = title,
        variations = listOf(
            SongVariation(name = "Main", settings = settings(), recognitionJson = json, tuneKey = "D", tempoBpm = 120, harpOctaveShift = 0, harpRecommendationInitialized = true),
            SongVariation(name = "On A", settings = settings("A"), recognitionJson = json, tuneKey = "D", tempoBpm = 120, harpOctaveShift = 0, harpRecommendationInitialized = true),
        ),
    )
}
