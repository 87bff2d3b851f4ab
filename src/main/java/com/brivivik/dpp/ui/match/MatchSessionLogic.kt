/*
 * Records one turn into copies of the current player's per-round arrays, then passes the turn on,
 * starts the next round, or finishes after the last player of round three.
 */
package com.brivivik.dpp.ui.match

/**
 * Applies the round result and [ballSequence] to the current player and advances the turn.
 */
object MatchSessionLogic {

    fun applyRoundResult(
        session: MatchSession,
        result: MatchScoreResult,
        ballSequence: List<Int>,
        durationMs: Long
    ): MatchRoundAdvance {
        // Round 1 writes slot 0, and round 3 writes slot 2.
        val r = session.currentRound - 1
        val updatedPlayers = session.players.mapIndexed { index, p ->
            if (index != session.currentPlayerIndex) return@mapIndexed p
            // Normalises to exactly five entries: [3,1] is stored as "3,1,0,0,0", and longer lists
            // keep their first five.
            val seq = ballSequence.take(5).toMutableList()
            while (seq.size < 5) seq.add(0)
            val newScores = p.scores.copyOf()
            newScores[r] = result.score
            val newSeq = p.ballSequences.copyOf()
            newSeq[r] = seq.joinToString(",")
            val newDur = p.roundDurationsMs.copyOf()
            // Negative durations are stored as 0.
            newDur[r] = durationMs.coerceAtLeast(0L)
            p.copy(
                scores = newScores,
                ballSequences = newSeq,
                roundDurationsMs = newDur
            )
        }

        // With 2 players, index 0 moves to 1; after index 1, play wraps.
        val nextIdx = session.currentPlayerIndex + 1
        if (nextIdx < session.players.size) {
            return MatchRoundAdvance.Continue(
                session.copy(players = updatedPlayers, currentPlayerIndex = nextIdx),
                true
            )
        }
        if (session.currentRound < 3) {
            return MatchRoundAdvance.Continue(
                session.copy(
                    players = updatedPlayers,
                    currentPlayerIndex = 0,
                    currentRound = session.currentRound + 1
                ),
                true
            )
        }
        // Reached only after the last player of round 3.
        return MatchRoundAdvance.Finished(
            session.copy(players = updatedPlayers, matchFinished = true)
        )
    }
}
