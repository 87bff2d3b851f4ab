/*
 * Records a round's prize result: the tier, per-lane counts, the detail code, how the round ended
 * and its time limit in seconds. Equality and hashing are written by hand so that outcomes with
 * equal lane contents match.
 */
package com.brivivik.dpp.ui.prize

data class PrizeOutcome(
    val kind: PrizeKind,
    val laneCounts: IntArray,
    val detailCode: PrizeDetailCode,
    val endReason: RoundEndReason = RoundEndReason.MaxBalls,
    val roundSecondsLimit: Int = 60,
) {
    /**
     * Read from detailCode on each access; for example, SmallConsec4 gives "consec4".
     */
    val detail: String get() = detailCode.apiCode

    // Lane counts are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrizeOutcome) return false
        return kind == other.kind &&
            laneCounts.contentEquals(other.laneCounts) &&
            detailCode == other.detailCode &&
            endReason == other.endReason &&
            roundSecondsLimit == other.roundSecondsLimit
    }

    /**
     * Combines the same fields that equals checks, using multiplier 31. contentHashCode matches
     * contentEquals, so equal outcomes always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = result * 31 + laneCounts.contentHashCode()
        result = result * 31 + detailCode.hashCode()
        result = result * 31 + endReason.hashCode()
        result = result * 31 + roundSecondsLimit
        return result
    }
}
