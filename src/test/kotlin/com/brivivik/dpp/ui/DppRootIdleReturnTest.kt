/*
 * Checks that the prize map returns to Home only once ten minutes pass without input. It moves
 * both the looper clock and the Compose clock through RootHarness.idleFor.
 */
package com.brivivik.dpp.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9 of PROJECT.md: a screen left alone goes back to Home after 10 minutes. */
@RunWith(RobolectricTestRunner::class)
class DppRootIdleReturnTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val h = RootHarness(rule)
    private val s = h.s

    @Test fun prizeMapLeftAloneReturnsHomeAfterTenMinutes() {
        h.showHome()
        rule.onNodeWithText(s.prizeMode).performClick()
        rule.onNodeWithText(s.prizeMapLead).assertExists()
        // At nine minutes, which is under the limit, the map must still show.
        h.idleFor(9 * 60_000L)
        rule.onNodeWithText(s.prizeMapLead).assertExists()
        // One more minute makes ten in all, which crosses the limit, so Home's prize button shows
        // again.
        h.idleFor(60_000L)
        rule.onNodeWithText(s.prizeMapLead).assertDoesNotExist()
        rule.onNodeWithText(s.prizeMode).assertExists()
    }
}
