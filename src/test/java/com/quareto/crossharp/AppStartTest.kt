/*
 * Launches MainActivity and, once composition is idle, checks that every AppTab's label appears at
 * least once.
 */
package com.quareto.crossharp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order -2 runs this rule outside the compose rule, whose order defaults to -1.
     */
    @get:Rule(order = -2)
    val apply = SnapshotApplyRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainActivityShowsTheFrameWithItsTabs() {
        compose.waitForIdle()
        for (tab in AppTab.entries) {
            assertTrue(tab.name, compose.onAllNodesWithText(tab.label).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
