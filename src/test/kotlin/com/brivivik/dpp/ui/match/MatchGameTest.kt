/*
 * Plays a whole two-player match in the serial manager's simulation, starting from Home. The rule
 * chain runs GameFlow.seed before the activity rule, so credit 2 and a fresh device id are stored
 * before MainActivity starts. Ball passages are injected straight into the manager, and the frames
 * it sends are recorded with sent. The test then checks the score table, the QR, the report the
 * backend stub received, the stored history and the return to Home.
 */
package com.brivivik.dpp.ui.match

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.PlayHistoryMode
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialHolder
import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.ui.prize.GameFlow
import com.brivivik.dpp.ui.prize.GameFlow.advance
import com.brivivik.dpp.ui.prize.GameFlow.await
import com.brivivik.dpp.ui.prize.GameFlow.awaitText
import com.brivivik.dpp.ui.prize.GameFlow.has
import com.brivivik.dpp.ui.prize.GameFlow.prefs
import com.brivivik.dpp.ui.prize.GameFlow.report
import com.brivivik.dpp.ui.prize.GameFlow.s
import com.brivivik.dpp.ui.prize.GameFlow.sent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: a 2-player match from Home with credit 2, in the serial manager's simulation. */
@RunWith(RobolectricTestRunner::class)
class MatchGameTest {
    /**
     * This rule carries no annotation of its own; it runs only inside the chain, which keeps the
     * seed ahead of it.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(GameFlow.seed(credit = 2)).around(rule)

    @Test fun twoPlayerMatchScoresThreeRoundsAwardsTheWinnerAndGoesHome() {
        prefs().hardwareSimulation = true
        prefs().prizeRoundSeconds = 30
        // The manager is read only after this advance; the !! throws if the holder is still empty.
        rule.advance(5_000)
        val serial = DppSerialHolder.manager!!
        // Frames are recorded from here on, so the START count begins at zero for the match.
        val tx = sent(serial)
        rule.onNodeWithText(s.matchMode).performClick()
        rule.onNodeWithText(s.playersN(2)).performClick()
        rule.advance(1_100)

        // Player 1, player 2, in turn, three rounds; a turn of fewer than 5 balls ends at time-up.
        val turns = listOf(
            listOf(1, 2, 3, 4, 5), // P1: every lane, 20
            listOf(1, 1, 1, 1, 2), // P2: a lane of 4, 15
            listOf(1, 2, 3, 4, 4), // P1: 4 lanes in a row, 10
            listOf(1, 3, 5), //       P2: three single lanes, 3
            listOf(2, 2, 4, 4, 5), // P1: one single lane, 1
            listOf(5, 5, 5, 5, 1), // P2: a lane of 4, 15
        )
        // Even indices are player 0 and odd ones player 1, and turn i waits for its own START
        // frame, making i + 1 in total.
        turns.forEachIndexed { i, lanes ->
            val player = s.playerName(i % 2)
            // Each turn sends the start command; its cell shows "…" once the round is live.
            rule.await {
                tx.count { it.cmd == DppProtocol.CMD_START } == i + 1 &&
                    rule.has(s.playerBalls(player, 0, 5)) && rule.has("…")
            }
            lanes.forEach { serial.injectPassage(it) }
            rule.waitForIdle()
            // A short turn only ends at time-up, so the clocks jump the full 30 s round set above.
            if (lanes.size < 5) rule.advance(30_000)
        }
        rule.advance(1_000)
        rule.awaitText(s.matchEnded)
        rule.onNodeWithText(s.playerName(1)).assertExists()
        // Player 2 totals 15 + 3 + 15 = 33 and beats player 1's 20 + 10 + 1 = 31.
        rule.onNodeWithText("33").assertExists()
        rule.await {
            rule.onAllNodesWithContentDescription(s.scoreQrCd).fetchSemanticsNodes().isNotEmpty()
        }
        // Starting the match uses up both seeded credits.
        assertEquals(0, prefs().creditCoins)

        val r = rule.report(BackendStub.MATCH_ROUND_PATH)
        assertEquals(s.playerName(1), r.getJSONObject("winner").getString("name"))
        assertEquals(33, r.getJSONObject("winner").getInt("score"))
        val players = r.getJSONArray("players")
        assertEquals("[20,10,1]", players.getJSONObject(0).getJSONArray("scores").toString())
        assertEquals("[15,3,15]", players.getJSONObject(1).getJSONArray("scores").toString())
        // Player 2's second turn, lanes 1, 3, 5, is padded with zeros to five balls.
        assertEquals("1,3,5,0,0", players.getJSONObject(1).getJSONArray("ball_sequences").getString(1))
        val h = prefs().loadPlayHistory().first()
        assertEquals(PlayHistoryMode.Match, h.mode)
        assertEquals(s.playerName(1), h.matchWinner)
        assertEquals(33, h.matchScore)

        rule.advance(20_000)
        rule.awaitText(s.matchMode)
        // Exactly one START per turn, six in all, with none sent on the way back to Home.
        assertEquals(6, tx.count { it.cmd == DppProtocol.CMD_START })
    }
}
