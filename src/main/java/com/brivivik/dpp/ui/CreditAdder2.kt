package com.brivivik.dpp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.brivivik.dpp.data.DppPreferences

internal class CreditAdder2(
    private val lastInteractionMs: MutableLongState,
    private val creditCoins: MutableIntState,
    private val preferences: DppPreferences,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        addCredit(lastInteractionMs, creditCoins, preferences, p1)
    }
}
