package com.quareto.crossharp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Fixes the screen size at 411 × 891 dp, so list layout and scrolling are the same on every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SongLibraryTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    /**
     * Order 0 runs inside SnapshotApplyRule and outside the compose rule, so the server is running
     * before the activity starts.
     */
    @get:Rule(order = 0)
    val standIn = SessionStandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matched as a substring, so any longer message that contains it still counts.
     */
    private val emptyHint = "No saved songs yet"

    /**
     * After a restart the test taps the Songs tab again before it checks the list.
     */
    private fun restartOnSongs() {
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Songs").performClick()
    }

    /**
     * Checks all three known titles: those passed in must be shown and the rest must be absent, so
     * a call with no arguments asserts that all three are gone.
     */
    private fun assertListed(vararg titles: String) {
        listOf("The Copper Kettle", "The Lantern Jig", "The Miller's Waltz").forEach {
            if (it in titles) compose.onNodeWithText(it).assertExists() else compose.onNodeWithText(it).assertDoesNotExist()
        }
    }

    @Test
    fun savedTunesAreListedOpenedDeletedAndRestored() {
        compose.onNodeWithText("Songs").performClick()
        compose.onNodeWithText(emptyHint, substring = true).assertExists()
        compose.previewAndSave("copper kettle", "The Copper Kettle")
        compose.previewAndSave("lantern", "The Lantern Jig")
        compose.previewAndSave("waltz", "The Miller's Waltz")
        restartOnSongs()
        assertListed("The Copper Kettle", "The Lantern Jig", "The Miller's Waltz")

        compose.onNodeWithText("The Lantern Jig").performClick()
        // An opened song shows no "Manage" action; that action belongs to the list.
        compose.onNodeWithText("Manage").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()

        // Each row's delete button is found by a content description that includes the song title,
        // and the dialog's "Delete Song" button confirms it.
        compose.onNodeWithContentDescription("Delete The Copper Kettle").performClick()
        compose.onNodeWithText("Delete Song").performClick()
        restartOnSongs()
        assertListed("The Lantern Jig", "The Miller's Waltz")

        // Manage turns taps into selection, so the two titles below are selected rather than
        // opened.
        compose.onNodeWithText("Manage").performClick()
        compose.onNodeWithText("The Lantern Jig").performClick()
        compose.onNodeWithText("The Miller's Waltz").performClick()
        compose.onNodeWithText("Delete Selected").performClick()
        compose.onNodeWithText("Delete Songs").performClick()
        // The empty hint must appear at once, before any restart.
        compose.onNodeWithText(emptyHint, substring = true).assertExists()
        restartOnSongs()
        assertListed()
        compose.onNodeWithText(emptyHint, substring = true).assertExists()
    }

    @Test
    fun corruptLibraryFileStartsAsAnEmptyLibrary() {
        // CrossHarpState's default harp settings are used so the song can be saved without other
        // fixtures.
        val kept = SongSummary(title = "Kept", variations = listOf(SongVariation(name = "v", settings = CrossHarpState().harpSettings)))
        SongLibraryStore.save(compose.activity, listOf(kept))
        restartOnSongs()
        compose.onNodeWithText("Kept").assertExists()
        // Cuts the JSON off mid-object, so the file cannot be parsed on the next load.
        File(compose.activity.filesDir, "CrossHarpSongLibrary.json").writeText("{\"songs\": [{\"title\": ")
        restartOnSongs()
        compose.onNodeWithText("Kept").assertDoesNotExist()
        compose.onNodeWithText(emptyHint, substring = true).assertExists()
    }
}
