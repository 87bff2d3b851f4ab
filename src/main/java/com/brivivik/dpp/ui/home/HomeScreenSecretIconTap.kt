/*
 * Wraps the home screen's secret icon tap as a plain () -> Unit; each call forwards the captured
 * values to homeScreenOnSecretIconTap.
 */
package com.brivivik.dpp.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class HomeScreenSecretIconTap(
    private val passwordGateOpen: Boolean,
    private val onRequestSettings: () -> Unit,
    private val showAttract: MutableState<Boolean>,
    private val idleEpoch: MutableIntState,
    private val lastSecretTapMs: MutableLongState,
    private val secretTapCount: MutableIntState,
) : () -> Unit {
    override fun invoke() = onTap()

    fun onTap() {
        // The last tap time and tap count live in the caller's state holders, so they carry over
        // between calls and between instances.
        homeScreenOnSecretIconTap(
            passwordGateOpen = passwordGateOpen,
            onRequestSettings = onRequestSettings,
            showAttract = showAttract,
            idleEpoch = idleEpoch,
            lastSecretTapMs = lastSecretTapMs,
            secretTapCount = secretTapCount,
        )
    }
}
