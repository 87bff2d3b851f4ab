/*
 * Holds an immutable match snapshot: the players, whose turn it is, the round, and whether play
 * has ended.
 */
package com.brivivik.dpp.ui.match

data class MatchSession(
    val playerCount: Int,
    val players: List<MatchPlayer>,
    val currentPlayerIndex: Int = 0,
    val currentRound: Int = 1,
    val matchFinished: Boolean = false
) {
    /**
     * Indexes players directly, so an index outside the list throws.
     */
    val currentPlayer: MatchPlayer get() = players[currentPlayerIndex]

    /**
     * On a tied total, maxByOrNull returns the earliest player.
     */
    val winner: MatchPlayer?
        get() = if (!matchFinished || players.isEmpty()) null else players.maxByOrNull { it.totalScore }

    /** The number of players minus one (never below 0). */
    val defeatedCount: Int get() = (players.size - 1).coerceAtLeast(0)

    companion object {
        fun create(playerCount: Int, nameFor: (Int) -> String = { "Player $it" }): MatchSession {
            // Clamps the request, so 6 becomes 4 players named nameFor(1) to nameFor(4).
            val n = playerCount.coerceIn(1, 4)
            val players = (1..n).map { i -> MatchPlayer(name = nameFor(i)) }
            return MatchSession(playerCount = n, players = players)
        }
    }
}
