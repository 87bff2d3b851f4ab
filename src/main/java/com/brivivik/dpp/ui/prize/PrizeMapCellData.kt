/*
 * Holds one rod's prize and rule labels with per-tray counts for a prize-map cell.
 */
package com.brivivik.dpp.ui.prize

data class PrizeMapCellData(
    val rodNumber: Int,
    val prizeLabel: String,
    val ruleLabel: String,
    val trayCounts: IntArray,
)
