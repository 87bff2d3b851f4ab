package com.brivivik.dpp.ui.prize

import androidx.compose.runtime.Composable
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.coin.CoinInsertScreen
import com.brivivik.dpp.ui.coin.rememberCoinAutoStart
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

/** A prize round costs one coin (DppRoot spends it in onStart). */
private const val PRIZE_COINS_TARGET = 1

/**
 * Coin screen before a prize round. Board coins and pay-by-phone credits arrive through
 * [onAddCoin]; once [creditCoins] covers one coin, [onStart] runs.
 */
@Composable
fun PrizeCoinScreen(
    preferences: DppPreferences,
    serial: DppSerialManager,
    creditCoins: Int,
    onAddCoin: (Int) -> Unit,
    onBack: () -> Unit,
    onHowto: () -> Unit,
    onStart: () -> Unit,
) {
    val strings = dppStrings()
    val starting = rememberCoinAutoStart(creditCoins, PRIZE_COINS_TARGET, onStart)
    CoinInsertScreen(
        preferences = preferences,
        serial = serial,
        modeLabel = strings.prizeModeEn,
        gradientStart = DppColors.orange,
        gradientEnd = DppColors.ember,
        feeHeadline = strings.prizeFeeHeadline,
        feeSubline = strings.prizeFeeSubline,
        coins = creditCoins,
        coinsTarget = PRIZE_COINS_TARGET,
        starting = starting,
        onAddCoin = onAddCoin,
        onHowto = onHowto,
        onBackToHome = onBack,
    )
}
