/*
 * Checks MatchSessionLogic.applyRoundResult. It takes a session and one turn's result and returns
 * a new session, wrapped as Continue or, after the last player's third round, as Finished.
 */
package com.brivivik.dpp.ui.match

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchSessionLogicTest {
    /**
     * The kind is fixed to OneOne because only the score, balls and duration matter to the
     * session.
     */
    private fun play(session: MatchSession, score: Int, balls: List<Int>, ms: Long) =
        MatchSessionLogic.applyRoundResult(session, MatchScoreResult(score, MatchScoreKind.OneOne), balls, ms)

    @Test fun turnsGoPlayerByPlayerThenRoundByRoundAndFinishAfterRoundThree() {
        var session = MatchSession.create(2)
        val turns = mutableListOf<Pair<Int, Int>>()
        for (turn in 1..6) {
            turns += session.currentPlayerIndex to session.currentRound
            // Turn n scores n, plays one ball in lane n and lasts n seconds; for example, turn 4
            // is player 1, round 2.
            val advance = play(session, turn, listOf(turn), turn * 1_000L)
            assertEquals(turn == 6, advance is MatchRoundAdvance.Finished)
            assertEquals(turn == 6, advance.session.matchFinished)
            session = advance.session
        }
        assertEquals(listOf(0 to 1, 1 to 1, 0 to 2, 1 to 2, 0 to 3, 1 to 3), turns)
        assertArrayEquals(intArrayOf(1, 3, 5), session.players[0].scores)
        assertArrayEquals(intArrayOf(2, 4, 6), session.players[1].scores)
        assertEquals("4,0,0,0,0", session.players[1].ballSequences[1])
        assertEquals(6_000L, session.players[1].roundDurationsMs[2])
        // Player 1's 2 + 4 + 6 = 12 beats player 0's 1 + 3 + 5 = 9.
        assertEquals(session.players[1], session.winner)
    }

    @Test fun aTurnKeepsFiveBallsNoNegativeTimeAndLeavesTheOldSessionAlone() {
        val before = MatchSession.create(1)
        // Six balls are cut to five, and a negative duration is stored as 0.
        val after = play(before, 15, listOf(1, 1, 1, 1, 2, 3), -5L)
        assertTrue(after is MatchRoundAdvance.Continue)
        assertEquals("1,1,1,1,2", after.session.players[0].ballSequences[0])
        assertEquals(0L, after.session.players[0].roundDurationsMs[0])
        // The input session is left untouched: its first score and ball sequence are still the
        // starting values.
        assertEquals(0, before.players[0].scores[0])
        assertEquals("", before.players[0].ballSequences[0])
    }
}
