/*
 * Tests the song detail screen: tab text per bar, playing a bar range at a set tempo, octave shift
 * and variation management. It also covers PDF export through a share chooser, and the JSON and
 * key helpers. PdfDocumentStandIn replaces PdfDocument's native calls, so a share writes a file
 * whose pages can be counted as text. share clicks the print-or-share action and returns the next
 * activity intent Robolectric recorded, or null if none was started.
 */
package com.quareto.crossharp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(shadows = [SongDetailTest.PdfDocumentStandIn::class, AudioTrackShortWrites::class])
class SongDetailTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Robolectric has no PDF engine: this stand-in writes one "/Type /Page" object per finished page. */
    @Implements(PdfDocument::class)
    class PdfDocumentStandIn {
        // Raised by nativeFinishPage and read by nativeWriteTo, so the output holds one page
        // marker per page finished before writing.
        private var pages = 0

        @Implementation protected fun nativeCreateDocument(): Long = 1L
        @Implementation protected fun nativeFinishPage(document: Long) { pages += 1 }
        @Implementation protected fun nativeClose(document: Long) = Unit
        // The chunk buffer goes unused; the whole document is written to out in one call.
        @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
            out.write(("%PDF-1.4\n" + "<< /Type /Page >>\n".repeat(pages)).toByteArray())

        // Declared in the companion with @JvmStatic so it can shadow a static method.
        companion object {
            // Keeps every canvas, and with it its bitmap, reachable while the page draws through
            // the handle.
            private val canvases = mutableListOf<Canvas>()

            /** Each page draws on a bitmap canvas, whose native handle the page's canvas takes. */
            @JvmStatic
            @Implementation
            protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
                val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).also { canvases += it }
                // getNativeCanvasWrapper is invoked by reflection, and the bitmap canvas's native
                // handle becomes the page's handle.
                return Canvas::class.java.getMethod("getNativeCanvasWrapper").invoke(canvas) as Long
            }
        }
    }

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    private fun share(): Intent? {
        compose.onNodeWithContentDescription("Print or share score").performClick()
        // nextStartedActivity consumes the recorded intent, so each call sees only what the latest
        // share started.
        return shadowOf(compose.activity).nextStartedActivity
    }

    @Test
    fun userReadsPlaysMovesTheOctaveAndManagesVariations() {
        val written = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data }
        compose.openSong(SongFixtures.song())
        compose.node(hasContentDescription("Bars 1–2: -1 -2' -3'' -4 +5 -4 -4' -3 -3''"))
        compose.node(hasContentDescription("Bars 3–4: -2 -2' +2 +4 -1"))

        // Bars 2–3, repeats followed (2, 2, 3), twice through, count-in, 90 BPM.
        compose.node(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        compose.node(hasText("Whole song")).performClick()
        compose.node(hasText("Start")).performClick()
        // Bars 2 and 3 become the start and end of the played range.
        compose.onNodeWithText("Bar 2").performClick()
        compose.node(hasText("End")).performClick()
        compose.onNodeWithText("Bar 3").performClick()
        compose.node(hasText("Count in")).performClick()
        compose.node(hasContentDescription("Increase")).performClick()
        compose.mainClock.autoAdvance = false
        compose.node(hasText("▶ Play")).performClick()
        compose.waitUntil(20_000) { written.isNotEmpty() }
        val melodyTicks = 5 * 3840 + 2880
        // Ticks convert at 960 per beat and 60/90 s per beat. 22,080 ticks are 23 beats, about
        // 15.33 s, plus 4 count-in beats, about 2.67 s, plus 0.08 s: about 18.08 s in all.
        val seconds = melodyTicks * 60.0 / 90 / 960 + 4 * 60.0 / 90 + 0.08
        // At 44.1 kHz and 2 bytes per sample that is about 1,594,656 bytes. Every buffer received
        // by now must add up to exactly that.
        assertEquals((seconds * 44_100).toInt() * 2, written.sumOf { it.size })
        compose.mainClock.advanceTimeByFrame()
        compose.node(hasText("■ Stop")).performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.mainClock.autoAdvance = true
        compose.node(hasText("▶ Play"))

        compose.node(hasContentDescription("Octave up")).performClick()
        compose.node(hasText("Octave +1"))
        // The bar descriptions now read one octave higher: -1 becomes -4.
        compose.node(hasContentDescription("Bars 1–2: -4 – -6 -8 +8 -8 – -7 -6"))

        compose.node(hasContentDescription("More for Main")).performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Practice")
        compose.onNodeWithText("Save").performClick()
        compose.node(hasText("On A")).performClick()
        compose.node(hasText("Standard Richter · A Harmonica · 2nd position"))
        compose.node(hasContentDescription("More for Practice")).performClick()
        compose.onNodeWithText("Delete").performClick()
        // Delete is clicked twice before the variation is gone.
        compose.onNodeWithText("Delete").performClick()
        compose.node(hasContentDescription("More for On A")).performClick()
        // On A's menu no longer lists the deleted Practice; it offers Rename and has no Delete.
        compose.onNodeWithText("Practice").assertDoesNotExist()
        compose.onNodeWithText("Rename").assertExists()
        compose.onNodeWithText("Delete").assertDoesNotExist()
    }

    @Test
    fun sharingPrintsOnePagePerSixOrSevenSystems() {
        val json = SongFixtures.longScoreJson(60)
        val systems = RecognizedScoreLayout.makeSystems(RecognizedScore.decode(json)).size
        compose.openSong(SongFixtures.song("The Long Reel", json))
        val chooser = share()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        // The exported file is read back from the cache directory under the URI's last path
        // segment.
        val pdf = java.io.File(context.cacheDir, "score-exports/${uri.lastPathSegment}").readText()
        assertEquals(20, systems)
        // 20 systems give 3 pages. The \b keeps a longer word such as /Pages from counting.
        assertEquals(3, Regex("/Type /Page\\b").findAll(pdf).count())
    }

    @Test
    fun songWithoutScoreCannotBePrinted() {
        compose.openSong(SongFixtures.song("No Score", json = null))
        compose.onNodeWithText("This song has no score to show or print.").assertExists()
        // No share activity is started; a toast explains instead.
        assertEquals(null, share())
        assertEquals("This score is not available to print.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun songRoundTripsThroughJson() {
        val song = SongFixtures.song().let { song ->
            song.copy(variations = song.variations.map {
                // Each of these variation fields gets an explicit value, so a field the encoder
                // drops or misreads breaks the equality below.
                it.copy(
                    targetKey = "G", attribution = "someone", sourceUrl = "http://x/1", tuneMode = "major", melodyPlaybackEnabled = false,
                    settings = it.settings.copy(customConfigurationId = "c1"), usesGlobalSettings = false, preferFirstPosition = false,
                    droneSettings = SongDroneSettings(true, "A", DronePreset.Custom, 4, 0.5, listOf(DroneToneSetting(4, -1, 0.3, false))),
                )
            })
        }
        assertEquals(song, JSONObject(song.toJson().toString()).toSong())
        assertEquals(listOf(song), SongLibraryStore.decode(SongLibraryStore.encode(listOf(song))))
    }

    @Test
    fun semitoneShiftTakesTheNearerWayToTheTarget() {
        assertEquals(0, semitoneShift("D", null))
        assertEquals(0, semitoneShift("D", ""))
        // The shorter way wins: D to G is +5 rather than −7, and D to A is −5 rather than +7. The
        // tritone C to F♯ comes out +6.
        assertEquals(5, semitoneShift("D", "G"))
        assertEquals(-5, semitoneShift("D", "A"))
        assertEquals(6, semitoneShift("C", "F♯"))
        assertEquals(-1, semitoneShift("Bb", "A"))
        // Mode suffixes and ASCII accidentals are accepted: Edor to F#m moves E to F♯, +2.
        assertEquals(2, semitoneShift("Edor", "F#m"))
    }

    @Test
    fun pitchesAreSpelledInTheKey() {
        // (step, alteration) with C4 = step 28: F♯4 in D, G♭4 in D♭, C natural in D, B♭3 in F.
        assertEquals(31 to 1, spellPitch(66, 2))
        assertEquals(32 to -1, spellPitch(66, -5))
        assertEquals(35 to 0, spellPitch(72, 2))
        assertEquals(27 to -1, spellPitch(58, -1))
        assertEquals(-2, shiftedFifths(2, -4))
        assertEquals(6, shiftedFifths(0, 6))
    }
}
