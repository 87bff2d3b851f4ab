/*
 * Pairs a round's points with the scoring rule that produced them.
 */
package com.brivivik.dpp.ui.match

data class MatchScoreResult(
    val score: Int,
    val kind: MatchScoreKind
)
