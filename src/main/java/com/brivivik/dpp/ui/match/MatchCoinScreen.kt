package com.brivivik.dpp.ui.match

import androidx.compose.runtime.Composable
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.coin.CoinInsertScreen
import com.brivivik.dpp.ui.coin.rememberCoinAutoStart
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

/** Rounds each player plays (MatchSessionLogic ends the match after round 3). */
private const val MATCH_ROUNDS_PER_PLAYER = 3

/**
 * Coin screen before a match: one coin per player. Board coins and pay-by-phone credits arrive
 * through [onAddCoin]; once [creditCoins] covers [playerCount], [onStart] runs. [onBack] goes
 * back to the player choice, [onHome] to Home.
 */
@Composable
fun MatchCoinScreen(
    preferences: DppPreferences,
    serial: DppSerialManager,
    playerCount: Int,
    creditCoins: Int,
    onAddCoin: (Int) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onHowto: () -> Unit,
    onStart: () -> Unit,
) {
    val strings = dppStrings()
    val starting = rememberCoinAutoStart(creditCoins, playerCount, onStart)
    CoinInsertScreen(
        preferences = preferences,
        serial = serial,
        modeLabel = strings.matchModePlayersLabel(playerCount),
        gradientStart = DppColors.MatchSky,
        gradientEnd = DppColors.MatchIndigo,
        feeHeadline = strings.matchFeeHeadline(playerCount),
        feeSubline = strings.matchFeeSubline(MATCH_ROUNDS_PER_PLAYER),
        coins = creditCoins,
        coinsTarget = playerCount,
        starting = starting,
        onAddCoin = onAddCoin,
        onHowto = onHowto,
        onBackToHome = onHome,
        ghostLabel = strings.reselectPlayers,
        onGhost = onBack,
    )
}
