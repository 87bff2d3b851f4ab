/*
 * Binds two Compose states and the preferences into an (Int) -> Unit callback, and each invoke
 * passes them, plus the amount, to addCredit.
 */
package com.brivivik.dpp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.brivivik.dpp.data.DppPreferences

internal class CreditAdder(
    private val lastInteractionMs: MutableLongState,
    private val creditCoins: MutableIntState,
    private val preferences: DppPreferences,
) : (Int) -> Unit {
    override fun invoke(amount: Int) {
        addCredit(lastInteractionMs, creditCoins, preferences, amount)
    }
}
