package com.brivivik.dpp.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.brivivik.dpp.ui.match.MatchSession
import com.brivivik.dpp.ui.prize.PrizeOutcome

/**
 * Forwards all five states to goHome in the same order and adds no behaviour of its own.
 */
internal fun goHome3(
    lastPrizeOutcome: MutableState<PrizeOutcome?>,
    matchSession: MutableState<MatchSession?>,
    showPasswordGate: MutableState<Boolean>,
    route: MutableState<DppRoute>,
    lastInteractionMs: MutableLongState,
) {
    goHome(lastPrizeOutcome, matchSession, showPasswordGate, route, lastInteractionMs)
}
