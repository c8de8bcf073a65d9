/*
 * Tests the owned-harp list on the Harps tab, the harp chooser and the harp finder, plus the
 * finder's ranking called directly. The UI helpers act by visible text. choose opens a row and
 * picks the option inside its popup, and rows counts Remove buttons, one per listed harp. search
 * replaces the search field's text, and texts reads the full text of every node containing a
 * fragment. Persistence is checked by recreating the activity.
 */
package com.quareto.crossharp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class HarpInventoryTest {
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val emptyHint = "Add the harmonicas you own to receive useful song recommendations."

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun choose(row: String, option: String) {
        click(row)
        // Limiting the match to popup descendants keeps the row label, or a chip with the same
        // text, from matching.
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    private fun rows() = compose.onAllNodesWithText("Remove").fetchSemanticsNodes().size
    private fun search(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun texts(part: String) = compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString(" ") }

    @Test
    fun ownedHarpsAreAddedFilteredFoundRemovedAndRestored() {
        click("Harps")
        click("Add harp")
        assertEquals(1, rows())
        choose("Register", "Low")
        choose("Key", "F")
        click("Add harp")
        choose("Register", "Standard")
        choose("Key", "A")
        choose("Tuning", "Paddy Richter")
        click("Add harp")
        assertEquals(3, rows())

        chip("Low")
        assertEquals(2, rows())
        // The second click on a chip turns it off before the next filter is tried.
        chip("Low")
        chip("Paddy Richter")
        assertEquals(2, rows())
        chip("Paddy Richter")
        search("paddy")
        assertEquals(1, rows())
        search("LF")
        assertEquals(1, rows())
        // Removing the only visible row keeps the search active, so the no-match message shows.
        // Clearing the search brings back the other two rows.
        click("Remove")
        compose.onNodeWithText("No harps match the current search and filters.").assertExists()
        search("")
        assertEquals(2, rows())

        compose.activityRule.scenario.recreate()
        click("Harps")
        assertEquals(2, rows())
        compose.onNodeWithText("LF").assertDoesNotExist()
    }

    @Test
    fun theChooserAndTheFinderSetTheCurrentHarp() {
        // Harps are saved straight to the store. The activity is then recreated so the UI starts
        // from these three.
        OwnedHarpStore.save(compose.activity, listOf(OwnedHarpEntry("C", "Standard Richter"), OwnedHarpEntry("LF", "Standard Richter"), OwnedHarpEntry("A", "Paddy Richter")))
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Choose harp").performScrollTo().performClick()
        compose.onNodeWithText("Paddy Richter").performClick()
        compose.onNodeWithText("●").assertExists()
        val chosen = CrossHarpPreferences.load(compose.activity)!!.harpSettings
        assertEquals("A" to "Paddy Richter", chosen.harpKey to chosen.tuning)
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithText("Harp finder").performScrollTo().performClick()
        choose("Key", "C")
        choose("Scale", "Major Pentatonic")
        assertEquals(
            listOf("C Standard Richter 1st position 2 oct · 3 with bends", "LF Standard Richter 2nd position 1 oct · 2 with bends", "A Paddy Richter 10th position 0 oct · 0 with bends"),
            texts(" position"),
        )
        choose("Scale", "Major")
        click("2nd position")
        compose.onNodeWithText("Harp finder").assertExists()
        val settings = CrossHarpPreferences.load(compose.activity)!!.harpSettings
        // Picking a finder row stores that harp, its position and the chosen scale as the current
        // settings, and the screen stays on the finder.
        assertEquals(HarpSettingsSnapshot("LF", "Standard Richter", 2, "Major", true, 442), settings)

        click("Harps")
        // Index 0 each time, since every removal shrinks the list.
        repeat(3) { compose.onAllNodesWithText("Remove")[0].performClick() }
        compose.onNodeWithText(emptyHint).assertExists()
        click("Harp")
        compose.onNodeWithText("Harp finder").performScrollTo().performClick()
        compose.onNodeWithText(emptyHint).assertExists()
    }

    @Test
    fun harpsThatPlayTheScaleWithoutBendsRankBeforeCloserPositionsThatNeedThem() {
        val state = CrossHarpState()
        state.replaceOwnedHarps(listOf(OwnedHarpEntry("A", "Paddy Richter"), OwnedHarpEntry("C", "Standard Richter"), OwnedHarpEntry("LF", "Standard Richter")))
        val matches = harpFinderMatches(state, "C", scales.first { it.name == "Mixolydian" })
        // LF in 2nd position needs no bends and ranks ahead of C in 1st, which does. A, also
        // without bends, comes last.
        assertEquals(listOf("LF" to false, "C" to true, "A" to false), matches.map { it.entry.key to it.requiresBends })
        assertEquals(listOf(0, 1, 2), matches.map { it.playabilityRank })
    }
}
