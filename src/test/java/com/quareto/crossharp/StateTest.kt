/*
 * Tests navigation and harp state, partly through the Compose UI on MainActivity and partly by
 * calling CrossHarpState directly with no UI. The UI helpers find controls by their text. tap
 * skips selectable nodes so it never hits a chip with the same label, and chip targets only
 * selectable nodes. The persistence test sets a harp, a position on the circle and a scale,
 * recreates the activity and reads the summary line back. The direct tests trace song-key
 * arithmetic, the back stack of detail screens, edits to song variations and removal of a custom
 * harp.
 */
package com.quareto.crossharp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StateTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    /**
     * With no order given, this rule takes JUnit's default order of -1, which puts it inside
     * SnapshotApplyRule.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the interaction after checking that the text exists.
     */
    private fun header(title: String) = compose.onNodeWithText(title).assertExists()
    /**
     * Scrolls first so that buttons below the visible part of the screen can still be clicked.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction() and !isSelectable()).performScrollTo().performClick()
    private fun chip(text: String) = compose.onNode(hasText(text) and isSelectable()).performScrollTo().performClick()
    /**
     * The screen's lazy list, the one node that can scroll to an index; the lookup fails if there
     * are two such nodes.
     */
    private fun list(): SemanticsNodeInteraction = compose.onNode(hasScrollToIndexAction())

    @Test
    fun eachTabAndDetailScreenIsReachedAndLeftWithBack() {
        header("Harmonica")
        // Visits every tab and ends on Harp, where the "Choose harp" and "Harp finder" buttons
        // are.
        for (tab in listOf(AppTab.Tuner, AppTab.Harps, AppTab.Songs, AppTab.Harp)) {
            compose.onNodeWithText(tab.label).performClick()
            header(tab.title)
        }
        tap("Choose harp")
        header(DetailScreen.HarpChooser.title)
        compose.onNodeWithContentDescription("Back").performClick()
        header("Harmonica")
        tap("Harp finder")
        header(DetailScreen.HarpFinder.title)
        // Sends a system Back through the activity's dispatcher, on the UI thread, instead of
        // tapping the on-screen arrow.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        header("Harmonica")
        // A top-level tab shows no Back arrow.
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()
        compose.onNodeWithText(AppTab.Songs.label).performClick()
        compose.onNodeWithText("Search The Session").performClick()
        header(DetailScreen.TheSessionSearch.title)
        compose.onNodeWithContentDescription("Back").performClick()
        header(AppTab.Songs.title)
    }

    @Test
    fun harpPositionAndScaleComeBackAfterANewStart() {
        chip("A")
        list().performScrollToIndex(2)
        // The circle card is now at the top of the list; a tap right of its centre is the 4th position's wedge.
        list().performTouchInput {
            // The circle's diameter is taken as the list width less 48 dp; the tap lands 0.3
            // diameters right of centre, at the circle's middle height, 24 dp below the top.
            val circle = width - 48.dp.toPx()
            click(Offset(width / 2f + circle * 0.3f, 24.dp.toPx() + circle / 2f))
        }
        chip("Minor Pentatonic")
        // After a restart, only values the app stored can make up the summary checked below.
        compose.activityRule.scenario.recreate()
        list().performScrollToNode(hasText("Summary"))
        // An A harp in 4th position is three fifths up (A → E → B → F♯), which gives the song key
        // F♯.
        compose.onNodeWithText("Harmonica: A (Standard Richter) • 4th Position • Song Key: F♯ • Scale: Minor Pentatonic").assertExists()
    }

    @Test
    fun songKeyFollowsHarpKeyAndPosition() {
        val state = CrossHarpState()
        // The default harp in 2nd position gives G.
        assertEquals("G", state.songKey)
        state.selectHarp("LF")
        // "LF" keeps the bare key F, and F in 2nd position gives C.
        assertEquals("F" to "C", state.bareHarpKey to state.songKey)
        state.selectHarp("B♭")
        // B♭ in 3rd position is two fifths up: B♭ → F → C.
        state.position = 3
        assertEquals("C", state.songKey)
        // Eleven fifths above B♭ reach D♯, which is spelled E♭.
        state.position = 12
        assertEquals("E♭", state.songKey)
        // positionFor inverts the song-key calculation, turning the two circle indices back into
        // position 12.
        assertEquals(12, positionFor(circleIndex(state.songKey), circleIndex(state.bareHarpKey)))
    }

    @Test
    fun backReturnsToWhereTheUserCameFrom() {
        val state = CrossHarpState()
        // Opening the tune and previewing a setting push detail screens on top of the search.
        state.setDetailScreen(DetailScreen.TheSessionSearch)
        state.openSessionTune(TheSessionTuneSummary(1, "Tune", null, "reel"))
        state.previewSessionSetting(TheSessionSetting(2, "Dmajor", "K:D", null))
        // A screen already on the way back is returned to, not stacked again.
        state.setDetailScreen(DetailScreen.TheSessionTune)
        state.goBack()
        assertEquals(DetailScreen.TheSessionSearch, state.detailScreen)
        state.goBack()
        assertEquals(DetailScreen.None, state.detailScreen)
        // Set directly, without going through setDetailScreen.
        state.detailScreen = DetailScreen.SongDetail
        // Selecting a tab clears any open detail screen.
        state.selectTab(AppTab.Songs)
        assertEquals(DetailScreen.None, state.detailScreen)
    }

    @Test
    fun songVariationSettingsBecomeTheCurrentHarp() {
        val state = CrossHarpState()
        val settings = HarpSettingsSnapshot("D", "Paddy Richter", 1, "Dorian", true, 440)
        // modifiedAt starts at 0, so the check after renaming shows that the rename stamped a new
        // time.
        val variation = SongVariation(name = "One", settings = settings, modifiedAt = 0)
        state.addSong(SongSummary(id = "s", title = "Song", variations = listOf(variation, SongVariation(name = "Two", settings = settings))))
        // Applying a variation copies its settings into the current harp settings.
        state.applySongVariation("s", variation.id)
        assertEquals(settings, state.harpSettings)
        state.renameSongVariation("s", variation.id, "Renamed")
        val renamed = state.activeSong()!!.variations.first()
        assertEquals("Renamed", renamed.name)
        assert(renamed.modifiedAt > 0)
        state.deleteSongVariation("s", variation.id)
        // Deleting the selected variation moves the selection to the variation that remains.
        assertEquals(state.activeSong()!!.variations.single().id, state.selectedVariationId)
        state.deleteSong("s")
        assertNull(state.activeSong())
    }

    @Test
    fun removingTheSelectedCustomHarpFallsBackToTheStockHarp() {
        val state = CrossHarpState()
        // Turns a space-separated string of note names into a list.
        val notes = { names: String -> names.split(" ") }
        val config = SeydelConfig(
            "X1", "Mine", notes("D4 F#4 A4 D5 F#5 A5 D6 F#6 A6 D7"), notes("E4 A4 C#5 E5 G5 B5 C#6 E6 G6 B6"),
            List(10) { false }, List(10) { false }, "2024-01-01", "Session Steel", "442 Hz",
        )
        state.addOrReplaceCustom(config)
        // Adding the same config twice must leave a single owned entry, as the assertion below
        // shows.
        state.addOrReplaceCustom(config)
        state.selectCustom(config)
        // The stock C harp comes first, then the custom D harp, which carries the config's id.
        assertEquals(listOf(OwnedHarpEntry("C", "Standard Richter"), OwnedHarpEntry("D", "Standard Richter", "X1")), state.ownedHarps)
        assertEquals("D" to config, state.harpKey to state.selectedCustom)
        // Removes the custom harp, which is also the selected harp.
        state.removeOwnedHarp(state.ownedHarps.last())
        assertEquals(emptyList<SeydelConfig>(), state.customHarps)
        assertNull(state.selectedCustom)
        // The harp falls back to the stock tuning in the same key, D, rather than to the default
        // C.
        assertEquals("D" to "Standard Richter", state.harpKey to state.tuning)
    }
}
