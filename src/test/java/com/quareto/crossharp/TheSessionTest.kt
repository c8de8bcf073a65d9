package com.quareto.crossharp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs stubs/thesession/server.py on a free port of 127.0.0.1 and points the app at it. */
class SessionStandIn : ExternalResource() {
    /**
     * Null until before() has started the server.
     */
    private var process: Process? = null

    override fun before() {
        // Port 0 lets the OS choose a free port, and discarding stderr means the server can never
        // block on a full error pipe.
        val started = ProcessBuilder("python3", "stubs/thesession/server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process = started
        // Blocks until the server prints its first line, then takes the text after the last colon,
        // so a line ending in ":54321" gives the port 54321.
        val port = started.inputStream.bufferedReader().readLine().substringAfterLast(':')
        System.setProperty("crossharp.thesession.url", "http://127.0.0.1:$port")
    }

    /**
     * Public so that a test can take the server down part way through; waitFor returns only once
     * the process has exited, and the safe calls make this a no-op if no server was started.
     */
    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    /**
     * Also runs after a test that already stopped the server.
     */
    override fun after() {
        stop()
        System.clearProperty("crossharp.thesession.url")
    }
}

/**
 * Polls for up to 20 s until at least one node shows the text; with substring it matches part of a
 * node's text.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** From the Songs tab: searches The Session for [query] and opens the tune called [title]. */
fun AndroidComposeTestRule<*, *>.openSessionTune(query: String, title: String) {
    onNodeWithText("Songs").performClick()
    onNodeWithText("Search The Session").performClick()
    // The search screen's only text field.
    onNode(hasSetTextAction()).performTextInput(query)
    onNodeWithText("Search").performClick()
    waitForText(title)
    onNodeWithText(title).performClick()
    // "#1" labels the first setting, so its presence shows that the tune page has loaded.
    waitForText("#1")
}

/** Previews the first setting of the tune and saves it to the library. */
fun AndroidComposeTestRule<*, *>.previewAndSave(query: String, title: String) {
    openSessionTune(query, title)
    // A tune may list several settings, each with its own Preview button; index 0 is the first.
    onAllNodesWithText("Preview")[0].performClick()
    waitForText("Save to Library")
    onNodeWithText("Save to Library").performClick()
    // Waits for the confirmation so the save is done before the caller restarts or checks the
    // library.
    waitForText("Saved to Library")
}

@RunWith(AndroidJUnit4::class)
class TheSessionTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule(order = 0)
    val standIn = SessionStandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchRanksTheTitleFirstAndPreviewBuildsTheScoreOnAnOwnedHarp() {
        compose.onNodeWithText("Songs").performClick()
        compose.onNodeWithText("Search The Session").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("copper kettle")
        compose.onNodeWithText("Search").performClick()
        // Waiting for the lower-ranked match shows that the results have arrived.
        compose.waitForText("A Copper for the Kettle")
        // Compares the vertical positions of rows, so the exact title must be drawn above the
        // partial match.
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("The Copper Kettle") < top("A Copper for the Kettle"))

        compose.onNodeWithText("The Copper Kettle").performClick()
        // "#2" shows that the tune's second setting is listed; both settings are then in D major
        // and 4/4.
        compose.waitForText("#2")
        assertEquals(2, compose.onAllNodesWithText("D major").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("4/4").fetchSemanticsNodes().size)
        compose.onNodeWithText("|:d2fd AdFA|", substring = true).assertExists()

        compose.onAllNodesWithText("Preview")[0].performClick()
        compose.waitForText("Save to Library")
        compose.onNodeWithText("Source").performClick()
        assertEquals("${TheSessionSource.homeUrl}/tunes/101#setting1001", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithText("Save to Library").performClick()
        // Polls the store directly instead of waiting for the on-screen confirmation.
        compose.waitUntil(20_000) { SongLibraryStore.load(compose.activity).isNotEmpty() }
        val variation = SongLibraryStore.load(compose.activity).single().variations.single()
        val score = RecognizedScore.decode(variation.recognitionJson!!)
        assertEquals(4 to 4, score.timeSignature.beats to score.timeSignature.beatType)
        assertEquals(2, score.keySignature.fifths)
        assertEquals(listOf(0 to 7, 8 to 15), score.repeatRegions.map { it.startMeasureId to it.endMeasureId })
        assertTrue(score.measures.all { it.rhythmStatus == "complete" })
        // Checks the last two notes of measure 7, the final measure of the first repeat region.
        assertEquals(listOf(960 to 62, 960 to 69), score.notesIn(7).takeLast(2).map { it.startTick to it.midi })
        assertEquals(listOf("D5", "F♯5", "D5", "A4"), score.notes.take(4).map { it.writtenPitch })
        assertEquals(2, score.tupletGroups.size)
        assertEquals(listOf("D", "major", "Maura K"), listOf(variation.tuneKey, variation.tuneMode, variation.attribution))
        // The one owned harp (C) is recommended, in the position that plays D.
        assertTrue(variation.harpRecommendationInitialized)
        // On a C harp, 3rd position is two fifths up (C → G → D), which plays in D.
        assertEquals("C" to 3, variation.settings.harpKey to variation.settings.position)
    }

    @Test
    fun aSettingWithoutNotesKeepsNoEarlierPreviewInTheHeaderOrShare() {
        compose.openSessionTune("copper kettle", "The Copper Kettle")
        compose.onAllNodesWithText("Preview")[0].performClick()
        compose.waitForText("Save to Library")
        compose.onNodeWithContentDescription("Back").performClick()
        // Previewing again after Back shows "Save to Library" at once, so the earlier preview is
        // still there.
        compose.onAllNodesWithText("Preview")[0].performClick()
        compose.onNodeWithText("Save to Library").assertExists()

        compose.openSessionTune("unwritten", "The Unwritten Reel")
        compose.onAllNodesWithText("Preview")[0].performClick()
        // The parser's message is shown in place of a score.
        compose.waitForText("No melody notes were found in this ABC setting.")
        compose.onNodeWithText("The Copper Kettle").assertDoesNotExist()
        compose.onNodeWithText("Preview").assertExists()
        compose.onNodeWithContentDescription("Print or share score").performClick()
        // With no score, sharing only shows a toast and starts no activity.
        assertEquals("This score is not available to print.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun searchWithoutMatchesThenWithTheStandInStopped() {
        compose.onNodeWithText("Songs").performClick()
        compose.onNodeWithText("Search The Session").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("fiddle sticks")
        compose.onNodeWithText("Search").performClick()
        compose.waitForText("No tunes found", substring = true)
        // Stops the server mid-test so that the second search cannot reach it; after() calls stop
        // again harmlessly.
        standIn.stop()
        compose.onNodeWithText("Search").performClick()
        compose.waitForText("The Session could not be reached", substring = true)
    }
}

@RunWith(AndroidJUnit4::class)
class TheSessionParserTest {
    /**
     * Parses with setting index 1 and decodes the score JSON the parser returns.
     */
    private fun score(abc: String, type: String = "reel", key: String = "Dmajor") =
        RecognizedScore.decode(TheSessionAbcParser.parse(abc, key, type, 1).json)

    /**
     * Formats the meter as "beats/beatType", for example "6/8".
     */
    private fun meter(abc: String, type: String) = score(abc, type).timeSignature.let { "${it.beats}/${it.beatType}" }

    @Test
    fun meterComesFromTheHeaderElseFromTheBarsAndTuneType() {
        // An M: header wins over the tune type: this reel comes out in 6/8.
        assertEquals("6/8", meter("M:6/8\nL:1/8\nK:G\nGAG GBd|", "reel"))
        // With no M: header, jigs give 6/8, slip jigs 9/8, waltzes 3/4, polkas 2/4 and reels 4/4.
        assertEquals("6/8", meter("K:D\ndfa afd|ecA ABc|", "jig"))
        assertEquals("9/8", meter("E2F G2A B2e|d2B A2F E3|", "slip jig"))
        assertEquals("3/4", meter("G4 B2|d6|", "waltz"))
        assertEquals("2/4", meter("A2 A2|", "polka"))
        assertEquals("4/4", meter("dfed cAFA|DFAF G2FG|", "reel"))
    }

    @Test
    fun keyHeaderOrSettingKeyGivesSignatureAndMode() {
        // The empty header paired with "Adorian" tests the fallback to the setting key.
        val keys = listOf("K:Edor" to "", "K:Bb" to "", "K:Amin" to "", "K:Gmix" to "", "" to "Adorian", "K:F♯" to "")
            .map { (header, key) -> TheSessionAbcParser.parse("$header\nABc|", key, "reel", 1) }
        assertEquals(listOf("E", "B♭", "A", "G", "A", "F♯"), keys.map { it.sourceKey })
        assertEquals(listOf("dorian", "major", "minor", "mixolydian", "dorian", "major"), keys.map { it.mode })
        // A mode takes the signature of its relative major: E dorian shares D major's two sharps,
        // and G mixolydian shares C major's none.
        assertEquals(listOf(2, -2, 0, 0, 1, -6), keys.map { RecognizedScore.decode(it.json).keySignature.fifths })
    }

    @Test
    fun brokenRhythmTripletsAccidentalsAndUnitLength() {
        val parsed = score("K:D\nA>B A<B (3ABc|^G G =F F|G F|")
        // At the default 240-tick unit, "A>B" gives 240 × 1.5 = 360 and 240 × 0.5 = 120, and the
        // triplet fits three notes into two units, 480 / 3 = 160 each.
        assertEquals(listOf(360, 120, 120, 360, 160, 160, 160), parsed.notes.take(7).map { it.durationTicks })
        // The triplet starts after the four broken-rhythm notes, at ids 4–6.
        assertEquals(listOf(4, 5, 6), parsed.tupletGroups.single().noteIds)
        // c is sharp in D major (73); ^G and =F hold for the rest of their bar (68, 68, 65, 65);
        // after the barline, G is natural (67) and F is sharp again (66).
        assertEquals(listOf(73, 68, 68, 65, 65, 67, 66), parsed.notes.drop(6).map { it.midi })
        // With L:1/4 each unit note is a quarter of 480 ticks.
        assertEquals(listOf(480, 480), score("L:1/4\nK:C\nA B|").notes.map { it.durationTicks })
    }

    @Test
    fun abcWithoutNotesGivesTheParsersMessage() {
        // runCatching keeps the thrown exception so its message can be compared.
        val error = runCatching { TheSessionAbcParser.parse("X:1\nT:Empty\nK:D\n% no tune yet", "Dmajor", "reel", 1) }
        assertEquals("No melody notes were found in this ABC setting.", error.exceptionOrNull()?.message)
    }
}
