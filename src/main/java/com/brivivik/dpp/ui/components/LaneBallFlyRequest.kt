package com.brivivik.dpp.ui.components

/**
 * One lane ball to fly from the middle of the board into the dock. [id] is fresh for every
 * request, so the same lane scored twice in a row still starts a new flight.
 */
data class LaneBallFlyRequest(
    val id: Long,
    val lane: Int,
)
