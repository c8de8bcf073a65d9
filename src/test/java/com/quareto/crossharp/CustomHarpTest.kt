/*
 * Tests importing custom harps against a configurator server that runs as a local Python process
 * for each test, with its URL passed to the app through a system property. The main test drives
 * the UI end to end: failed and successful imports, renaming, copying the ID, opening and sharing
 * the page, choosing the harp, removing two harps, and a recreation that must keep the removals.
 * The other two call importConfiguration with no server listening, and check the key and tuning
 * derived from reed layouts.
 */
package com.quareto.crossharp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CustomHarpTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var standIn: Process
    private lateinit var base: String

    @Before
    fun startStandIn() {
        // Opening and closing a socket on port 0 borrows a free port number for the server to
        // bind.
        val port = ServerSocket(0).use { it.localPort }
        standIn = ProcessBuilder("python3", File("stubs/configurator/server.py").absolutePath, "--port", "$port")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Blocks until the process writes its first output line, so the test goes on only after
        // the server has started producing output.
        standIn.inputStream.bufferedReader().readLine()
        base = "http://127.0.0.1:$port"
        System.setProperty("crossharp.configurator.url", base)
    }

    @After
    fun stopStandIn() {
        // Clearing the property stops later tests from reaching a server that is no longer
        // running.
        standIn.destroy()
        System.clearProperty("crossharp.configurator.url")
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 seconds and throws a timeout error if the text never appears.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }

    /** Scrolls the screen's list (the first scrollable; rows of chips come later). */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    /**
     * Replacing the field text clears any earlier ID, and an empty id leaves the field empty so
     * the prompt case can be tested.
     */
    private fun import(id: String) {
        compose.onNodeWithText("Harps").performClick()
        compose.onNodeWithText("Import custom harp").performClick()
        compose.onNodeWithText("Configuration ID").performTextReplacement(id)
        compose.onNodeWithText("Import").performClick()
    }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun importedHarpsAreShownRenamedSharedChosenRemovedAndRestored() {
        val activity = compose.activity
        import("")
        // An empty ID brings a prompt, an unknown one a not-found message, and after Cancel no
        // custom harp is listed.
        waitFor("Enter the ID of your configuration.")
        compose.onNodeWithText("Configuration ID").performTextInput("NOPE1")
        compose.onNodeWithText("Import").performClick()
        waitFor("No configuration with the ID NOPE1 was found.")
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(!shown("Custom Seydel", substring = true))

        import("K7Q2MX")
        waitFor("Country Steel in D")
        assertTrue(shown("A4 = 442 Hz") && shown("Upper reed plate") && shown("F♯4"))
        scrollTo("Lower reed plate")
        assertTrue(shown("G♯5"))
        import("P3HV8N")
        waitFor("Low F Blues Box")

        menu("Rename")
        compose.onNodeWithText("Name").performTextReplacement("My Low F")
        compose.onNodeWithText("Save").performClick()
        waitFor("My Low F")
        menu("Copy ID")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied ID and the opened page both use the configurator URL set up for this test.
        assertEquals("P3HV8N", clipboard.primaryClip!!.getItemAt(0).text)
        menu("Open in browser")
        val page = "$base/configurations/P3HV8N"
        assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
        menu("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        // Share starts a chooser; the send intent sits inside it as EXTRA_INTENT, and its text
        // must include the page address.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(page))

        compose.onNodeWithText("Harps").performClick()
        scrollTo("My Low F")
        compose.onNodeWithText("My Low F").performClick()
        compose.onNodeWithText("Harp").performClick()
        // performScrollToNode fails when no node matches, so this scroll also checks that the
        // renamed harp shows with its (Custom) suffix.
        scrollTo("My Low F (Custom)")

        import("T9WB4C")
        waitFor("Brass Call in Bb")
        menu("Remove")
        compose.onNodeWithText("Remove").performClick()
        waitFor("Custom harps")
        // Swiping the row 400 pixels to the left, then tapping Remove, deletes it.
        compose.onNodeWithText("Country Steel in D").performTouchInput { swipe(centerRight, Offset(centerRight.x - 400f, centerY)) }
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(5_000) { !shown("Country Steel in D") }

        // After the activity is recreated, the removed harps must stay gone and the renamed one
        // must still be listed.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Harps").performClick()
        scrollTo("My Low F")
        assertTrue(!shown("Country Steel in D") && !shown("Brass Call in Bb"))
    }

    @Test
    fun unreachableConfiguratorLeavesAMessageAndImportsNothing() = runBlocking {
        // The port is freed right away and nothing is started on it, so the import's connection
        // attempt fails.
        System.setProperty("crossharp.configurator.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val state = CrossHarpState()
        val importUi = SeydelImportUiState().apply { configurationId = "K7Q2MX" }
        importConfiguration(ApplicationProvider.getApplicationContext(), state, importUi)
        assertEquals("The configurator could not be reached. Check your connection and try again.", importUi.error)
        assertTrue(state.customHarps.isEmpty() && !importUi.isLoading)
    }

    @Test
    fun keyComesFromBlowOneWithItsRegisterAndTuningFromTheReedLayout() {
        val richter = HarmonicaTuning.StandardRichter.layout
        fun note(pitch: Int) = noteName(pitch) + (pitch / 12 - 1)
        fun config(blow1: Int, draw: List<Int> = richter.draw, instrument: String = "") = SeydelConfig(
            "X", "X", richter.blow.map { note(blow1 + it) }, draw.map { note(blow1 + it) }, List(10) { false }, List(10) { false }, "", instrument, "",
        )
        // Blow-1 pitches 60, 53, 67, 40, 66 and 58 are expected to give C, LF, HG, LLE, F♯ and B♭,
        // with the prefixes marking the register.
        assertEquals(listOf("C", "LF", "HG", "LLE", "F♯", "B♭"), listOf(60, 53, 67, 40, 66, 58).map { config(it).harpKey })
        assertEquals("Country Tuning", config(62, HarmonicaTuning.CountryTuning.layout.draw).tuning)
        // Shifting every draw reed up by a semitone is still expected to read as Standard Richter.
        assertEquals("Standard Richter", config(62, richter.draw.map { it + 1 }).tuning)
        assertTrue(config(60, instrument = "Trumpeter").trumpeterRendering && !config(60).trumpeterRendering)
    }
}
