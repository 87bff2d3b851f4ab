package com.brivivik.dpp.ui.match

/**
 * At the end of a round the score is worked out from which lanes (1–5) hold balls.
 */
object MatchRules {

    /** [laneCounts] has 5 entries. */
    fun evaluate(laneCounts: IntArray): MatchScoreResult {
        // Throws IllegalArgumentException unless exactly five lane counts are given.
        require(laneCounts.size == 5) { "need 5 lanes" }

        val has5 = laneCounts.any { it == 5 }
        val all1to5 = laneCounts.all { it >= 1 }
        val has4 = laneCounts.any { it == 4 }
        val ones = laneCounts.count { it == 1 }

        // A run of 4 lanes: window 1..4 or 2..5
        fun consec4(): Boolean {
            // Windows are indexes 0..3 and 1..4.
            for (start in 0..1) {
                if ((start..start + 3).all { laneCounts[it] >= 1 }) return true
            }
            return false
        }

        // The first matching rule wins, so [5,1,1,1,1] scores 30, not 20.
        return when {
            has5 -> MatchScoreResult(30, MatchScoreKind.Lane5)
            all1to5 -> MatchScoreResult(20, MatchScoreKind.AllLanes)
            has4 -> MatchScoreResult(15, MatchScoreKind.Lane4)
            consec4() -> MatchScoreResult(10, MatchScoreKind.Consec4)
            // For example, [0,1,0,1,1] has no four-lane window and scores 3.
            ones == 3 -> MatchScoreResult(3, MatchScoreKind.ThreeOnes)
            ones == 2 -> MatchScoreResult(2, MatchScoreKind.TwoOnes)
            ones == 1 -> MatchScoreResult(1, MatchScoreKind.OneOne)
            else -> MatchScoreResult(0, MatchScoreKind.Zero)
        }
    }
}
