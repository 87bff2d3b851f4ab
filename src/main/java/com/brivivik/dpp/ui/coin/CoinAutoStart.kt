package com.brivivik.dpp.ui.coin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** How long the coin screen shows "starting" before the game starts. */
private const val COIN_START_DELAY_MS = 1_000L

/**
 * Starts the game once [coins] cover [coinsTarget]: the coin screen shows "starting" for
 * [COIN_START_DELAY_MS], then [onStart] runs (the caller spends the credit there). Returns
 * whether a start is under way, for [CoinInsertScreen]'s `starting`.
 */
@Composable
internal fun rememberCoinAutoStart(coins: Int, coinsTarget: Int, onStart: () -> Unit): Boolean {
    var starting by remember { mutableStateOf(false) }
    val start by rememberUpdatedState(onStart)
    val covered = coins >= coinsTarget
    LaunchedEffect(covered) {
        if (!covered) return@LaunchedEffect
        starting = true
        delay(COIN_START_DELAY_MS)
        starting = false
        start()
    }
    return starting
}
