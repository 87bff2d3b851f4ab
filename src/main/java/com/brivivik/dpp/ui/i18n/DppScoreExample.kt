package com.brivivik.dpp.ui.i18n

/**
 * One scoring rule shown on the match how-to screen: the points, a title written as
 * "points：rule", and a line of detail.
 */
data class DppScoreExample(
    val score: Int,
    val title: String,
    val detail: String,
)
