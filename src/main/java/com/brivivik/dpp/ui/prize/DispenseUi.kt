/*
 * Sealed set of dispense progress states, so a `when` over DispenseUi can cover every case; the
 * device is nullable and viaVending defaults to false.
 */
package com.brivivik.dpp.ui.prize

sealed class DispenseUi {

    data object Idle : DispenseUi()

    data class Working(
        val device: Int?,
        val isRetry: Boolean,
        val viaVending: Boolean = false,
    ) : DispenseUi()

    data class Success(
        val device: Int?,
        val viaVending: Boolean = false,
    ) : DispenseUi()

    data class Failed(
        val devicesTried: List<Int>,
        val viaVending: Boolean = false,
    ) : DispenseUi()
}
