package com.brivivik.dpp.net

/**
 * How a prize round's dispense went, as reported to the back end.
 * [success] is null when nothing was to be dispensed ([attempted] false); [usedDevice] is the
 * device that dispensed (null on failure or on the vending path); [tried] lists the devices in the
 * order they were tried.
 */
data class PrizeDispenseReport(
    val attempted: Boolean,
    val success: Boolean?,
    val usedDevice: Int?,
    val tried: List<Int>,
)
