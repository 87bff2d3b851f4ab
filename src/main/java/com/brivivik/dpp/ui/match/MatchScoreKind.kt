/*
 * Labels which scoring rule a round result matched, from highest to Zero.
 */
package com.brivivik.dpp.ui.match

enum class MatchScoreKind {
    Lane5,       // +30
    AllLanes,    // +20
    Lane4,       // +15
    Consec4,     // +10
    ThreeOnes,   // +3
    TwoOnes,     // +2
    OneOne,      // +1
    Zero
}
