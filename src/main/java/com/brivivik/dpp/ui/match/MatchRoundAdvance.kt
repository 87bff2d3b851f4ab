package com.brivivik.dpp.ui.match

/**
 * What [MatchSessionLogic.applyRoundResult] gives back after a round.
 */
sealed class MatchRoundAdvance {
    abstract val session: MatchSession

    /** The match goes on with [session]'s current player; [nextTurn] asks for that turn. */
    data class Continue(
        override val session: MatchSession,
        val nextTurn: Boolean,
    ) : MatchRoundAdvance()

    /** The third round of the last player was played; [session] has matchFinished set. */
    data class Finished(
        override val session: MatchSession,
    ) : MatchRoundAdvance()
}
