/*
 * Table-checks MatchRules.evaluate on five lane counts, where the first matching rule sets score
 * and kind. A lane of 5 scores 30, a ball in every lane 20, a lane of 4 scores 15, and four lanes
 * in a row 10. After that, three, two or one lanes holding exactly one ball score 3, 2 or 1, and
 * anything else scores 0. Any other array length throws IllegalArgumentException.
 */
package com.brivivik.dpp.ui.match

import org.junit.Assert.assertEquals
import org.junit.Test

class MatchRulesTest {
    @Test fun firstMatchingRuleScores() {
        val cases = listOf(
            intArrayOf(5, 1, 1, 1, 1) to MatchScoreResult(30, MatchScoreKind.Lane5),
            intArrayOf(1, 2, 1, 3, 1) to MatchScoreResult(20, MatchScoreKind.AllLanes),
            intArrayOf(4, 1, 1, 1, 0) to MatchScoreResult(15, MatchScoreKind.Lane4),
            intArrayOf(1, 1, 1, 1, 0) to MatchScoreResult(10, MatchScoreKind.Consec4),
            intArrayOf(0, 2, 1, 1, 1) to MatchScoreResult(10, MatchScoreKind.Consec4),
            intArrayOf(1, 1, 0, 1, 2) to MatchScoreResult(3, MatchScoreKind.ThreeOnes),
            intArrayOf(0, 1, 0, 2, 1) to MatchScoreResult(2, MatchScoreKind.TwoOnes),
            intArrayOf(3, 0, 0, 1, 0) to MatchScoreResult(1, MatchScoreKind.OneOne),
            intArrayOf(2, 2, 0, 2, 2) to MatchScoreResult(0, MatchScoreKind.Zero),
        )
        // The message is the lane list, so a failure names its case; for example, 5, 1, 1, 1, 1
        // also has every lane but must score 30.
        for ((lanes, want) in cases) assertEquals(lanes.toList().toString(), want, MatchRules.evaluate(lanes))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesOtherLaneCounts() {
        MatchRules.evaluate(intArrayOf(1, 1, 1, 1, 1, 1))
    }
}
