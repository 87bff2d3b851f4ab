package com.brivivik.dpp.ui.match

/**
 * One player of a match: three rounds, one slot per round in each array (round 1 is slot 0).
 */
data class MatchPlayer(
    val name: String,
    val scores: IntArray = IntArray(3),
    /** Each round's lanes in hit order, e.g. "3,1,0,0,0"; empty until the round is played. */
    val ballSequences: Array<String> = Array(3) { "" },
    val roundDurationsMs: LongArray = LongArray(3),
) {
    /** Derived from scores, so a copy with new scores always carries the new total. */
    val totalScore: Int get() = scores.sum()

    // The arrays are compared by content, not by identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MatchPlayer) return false
        return name == other.name &&
            scores.contentEquals(other.scores) &&
            ballSequences.contentEquals(other.ballSequences) &&
            roundDurationsMs.contentEquals(other.roundDurationsMs)
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = result * 31 + scores.contentHashCode()
        result = result * 31 + ballSequences.contentHashCode()
        result = result * 31 + roundDurationsMs.contentHashCode()
        return result
    }
}
