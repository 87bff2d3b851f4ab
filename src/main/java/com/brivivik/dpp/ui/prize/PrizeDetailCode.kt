/*
 * Ties each prize detail case to the apiCode string that PrizeOutcome.detail returns.
 */
package com.brivivik.dpp.ui.prize

enum class PrizeDetailCode(val apiCode: String) {
    GrandLane5("lane5"),
    GrandAllLanes("all_lanes"),
    SmallLane4AndConsec("lane4_consec4"),
    SmallLane4("lane4"),
    SmallConsec4("consec4"),
    None("none"),
}
