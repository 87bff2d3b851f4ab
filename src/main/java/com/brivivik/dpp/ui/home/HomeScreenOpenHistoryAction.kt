/*
 * Wraps the home screen's open-history tap as a plain () -> Unit; each call forwards the captured
 * values to homeScreenOpenHistory.
 */
package com.brivivik.dpp.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.data.PlayHistoryEntry

internal class HomeScreenOpenHistoryAction(
    private val passwordGateOpen: Boolean,
    private val preferences: DppPreferences,
    private val showAttract: MutableState<Boolean>,
    private val idleEpoch: MutableIntState,
    private val historyEntries: MutableState<List<PlayHistoryEntry>>,
    private val showHistory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onTap()

    fun onTap() {
        // The gate flag is fixed when this object is built, but the state holders are shared, so
        // writes through them reach the caller's screen state.
        homeScreenOpenHistory(
            passwordGateOpen = passwordGateOpen,
            preferences = preferences,
            showAttract = showAttract,
            idleEpoch = idleEpoch,
            historyEntries = historyEntries,
            showHistory = showHistory,
        )
    }
}
