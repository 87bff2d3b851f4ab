package com.brivivik.dpp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.net.DppRemoteUiBridge
import com.brivivik.dpp.ui.home.HomeScreen
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import com.brivivik.dpp.ui.i18n.localDppStrings
import com.brivivik.dpp.ui.match.MatchAwardScreen
import com.brivivik.dpp.ui.match.MatchCoinScreen
import com.brivivik.dpp.ui.match.MatchHowtoScreen
import com.brivivik.dpp.ui.match.MatchPlayerSelectScreen
import com.brivivik.dpp.ui.match.MatchScoreboardScreen
import com.brivivik.dpp.ui.match.MatchSession
import com.brivivik.dpp.ui.prize.PrizeCoinScreen
import com.brivivik.dpp.ui.prize.PrizeHowtoScreen
import com.brivivik.dpp.ui.prize.PrizeMapPreviewScreen
import com.brivivik.dpp.ui.prize.PrizeOutcome
import com.brivivik.dpp.ui.prize.PrizePlayScreen
import com.brivivik.dpp.ui.prize.PrizeResultScreen
import com.brivivik.dpp.ui.settings.SettingsScreen
import com.brivivik.dpp.ui.splash.SplashScreen
import kotlinx.coroutines.delay

/**
 * Ten minutes without interaction (10 × 60,000 = 600,000 ms) before a screen is sent back to Home.
 */
private const val IDLE_RETURN_HOME_MS = 10 * 60_000L

/**
 * Splash, Home, PrizePlay and MatchScoreboard are never left by the idle timer; every other route
 * returns to Home after the idle limit.
 */
private fun DppRoute.subjectToIdleReturnHome(): Boolean =
    this != DppRoute.Splash &&
        this != DppRoute.Home &&
        this != DppRoute.PrizePlay &&
        this != DppRoute.MatchScoreboard

@Composable
fun DppRoot(
    preferences: DppPreferences,
    serial: DppSerialManager,
    lockEnabled: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
    onExitApp: () -> Unit,
) {
    var route by remember { mutableStateOf(DppRoute.Splash) }
    var showPasswordGate by remember { mutableStateOf(false) }
    var lastPrizeOutcome by remember { mutableStateOf<PrizeOutcome?>(null) }
    var matchPlayerCount by remember { mutableIntStateOf(1) }
    var matchSession by remember { mutableStateOf<MatchSession?>(null) }
    // Seeded from preferences; later writes go through setCreditCoins or the bridge callback,
    // which both persist the new value.
    var creditCoins by remember { mutableIntStateOf(preferences.creditCoins) }
    var lastInteractionMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var uiLocale by remember { mutableStateOf(DppLocale.fromCode(preferences.uiLocaleCode)) }
    val dppStrings = remember(uiLocale) { DppStrings.forLocale(uiLocale) }

    // The remote bridge clears credit in both the UI state and preferences, so the shown and
    // stored counts stay equal.
    DisposableEffect(Unit) {
        DppRemoteUiBridge.onClearCreditCoins = {
            creditCoins = 0
            preferences.creditCoins = 0
        }
        onDispose {}
    }

    // Entering a route counts as interaction, so each screen gets the full idle period.
    LaunchedEffect(route) {
        lastInteractionMs = System.currentTimeMillis()
    }

    // Keyed on route, so each route change cancels this loop and starts a new one. Polling once a
    // second means Home is reached at most about one second after the limit passes.
    LaunchedEffect(route) {
        if (!route.subjectToIdleReturnHome()) return@LaunchedEffect
        delay(1_000L)
        while (route.subjectToIdleReturnHome()) {
            // Wall-clock difference; lastInteractionMs is refreshed by route changes, taps and
            // credit changes.
            if (System.currentTimeMillis() - lastInteractionMs >= IDLE_RETURN_HOME_MS) {
                // Clears the same state as goHome so a later result or award route cannot show a
                // stale outcome or session.
                lastPrizeOutcome = null
                matchSession = null
                showPasswordGate = false
                route = DppRoute.Home
                lastInteractionMs = System.currentTimeMillis()
                break
            }
            delay(1_000L)
        }
    }

    fun bumpUserInteraction() {
        lastInteractionMs = System.currentTimeMillis()
    }

    // Negative values are stored as 0, e.g. setCreditCoins(-3) leaves 0 both on screen and in
    // preferences.
    fun setCreditCoins(value: Int) {
        creditCoins = value.coerceAtLeast(0)
        preferences.creditCoins = creditCoins
    }

    // Zero or negative amounts change nothing and do not count as interaction.
    fun addCreditCoins(amount: Int) {
        if (amount <= 0) return
        bumpUserInteraction()
        setCreditCoins(creditCoins + amount)
    }

    /** Returns false when credit is insufficient. */
    fun spendCreditCoins(amount: Int): Boolean {
        // A negative amount counts as free: it returns true without touching credit. With 2 coins
        // and a cost of 3 it returns false and credit stays 2.
        val cost = amount.coerceAtLeast(0)
        if (cost <= 0) return true
        if (creditCoins < cost) return false
        bumpUserInteraction()
        setCreditCoins(creditCoins - cost)
        return true
    }

    // Resets per-game state and the settings dialog before showing Home, and restarts the idle
    // clock.
    fun goHome() {
        lastPrizeOutcome = null
        matchSession = null
        showPasswordGate = false
        route = DppRoute.Home
        bumpUserInteraction()
    }

    CompositionLocalProvider(localDppStrings provides dppStrings) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Every press, tap, double tap or long press on the root counts as interaction for
                // the idle timer.
                detectTapGestures(
                    onPress = { bumpUserInteraction() },
                    onTap = { bumpUserInteraction() },
                    onDoubleTap = { bumpUserInteraction() },
                    onLongPress = { bumpUserInteraction() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
    when (route) {
        DppRoute.Splash -> SplashScreen(onFinished = { route = DppRoute.Home })

        DppRoute.Home -> {
            HomeScreen(
                preferences = preferences,
                serial = serial,
                showSettingsGate = showPasswordGate,
                idleAttractSeconds = preferences.idleAttractSeconds,
                creditCoins = creditCoins,
                uiLocale = uiLocale,
                onLocaleChange = {
                    uiLocale = it
                    preferences.uiLocaleCode = it.code
                },
                onSettingsClick = { showPasswordGate = true },
                onAddCredit = { addCreditCoins(it) },
                onPrizeGameClick = { route = DppRoute.PrizeMap },
                onMatchGameClick = { route = DppRoute.MatchSelect },
            )
            if (showPasswordGate) {
                // Shown only over Home; unlocking hides the dialog and opens Settings, checking
                // input against the stored settings password.
                PasswordGateDialog(
                    lockEnabled = lockEnabled,
                    onDismiss = { showPasswordGate = false },
                    onUnlock = {
                        showPasswordGate = false
                        route = DppRoute.Settings
                    },
                    validatePassword = { it == preferences.settingsPassword },
                )
            }
        }

        DppRoute.PrizeHowto -> PrizeHowtoScreen(
            smallPrizeEnabled = preferences.prizeDispenseConfig.smallPrizeEnabled,
            onBack = { route = DppRoute.PrizeCoin },
            onNext = { route = DppRoute.PrizeCoin },
        )

        DppRoute.PrizeMap -> PrizeMapPreviewScreen(
            config = preferences.prizeDispenseConfig,
            onBack = { goHome() },
            onNext = { route = DppRoute.PrizeCoin },
        )

        // Starting a prize round spends one coin; with no credit the route stays on this screen.
        DppRoute.PrizeCoin -> PrizeCoinScreen(
            preferences = preferences,
            serial = serial,
            creditCoins = creditCoins,
            onAddCoin = { addCreditCoins(it) },
            onBack = { goHome() },
            onStart = {
                if (spendCreditCoins(1)) route = DppRoute.PrizePlay
            },
        )

        DppRoute.PrizePlay -> PrizePlayScreen(
            serial = serial,
            roundSeconds = preferences.prizeRoundSeconds,
            smallPrizeEnabled = preferences.prizeDispenseConfig.smallPrizeEnabled,
            onFinished = {
                lastPrizeOutcome = it
                route = DppRoute.PrizeResult
            },
        )

        DppRoute.PrizeResult -> {
            val outcome = lastPrizeOutcome
            // Without an outcome there is nothing to show, so goHome runs from an effect instead
            // of writing state during composition.
            if (outcome == null) {
                LaunchedEffect(Unit) { goHome() }
            } else {
                PrizeResultScreen(
                    outcome = outcome,
                    serial = serial,
                    preferences = preferences,
                    prizeDispenseConfig = preferences.prizeDispenseConfig,
                    onCredit = { addCreditCoins(it) },
                    onRestart = { goHome() },
                )
            }
        }

        DppRoute.MatchHowto -> MatchHowtoScreen(
            onBack = { route = DppRoute.MatchCoin },
            onNext = { route = DppRoute.MatchCoin },
        )

        DppRoute.MatchSelect -> MatchPlayerSelectScreen(
            onBack = { goHome() },
            onNext = {
                matchPlayerCount = it
                route = DppRoute.MatchCoin
            },
        )

        // A match costs one coin per player, clamped to 1..4, e.g. 3 players cost 3 coins and 6
        // would cost 4.
        DppRoute.MatchCoin -> MatchCoinScreen(
            preferences = preferences,
            serial = serial,
            playerCount = matchPlayerCount,
            creditCoins = creditCoins,
            onAddCoin = { addCreditCoins(it) },
            onBack = { route = DppRoute.MatchSelect },
            onHome = { goHome() },
            onStart = {
                val cost = matchPlayerCount.coerceIn(1, 4)
                if (spendCreditCoins(cost)) {
                    // The session is created only after the coins were spent, with player names
                    // taken from the current locale's strings.
                    matchSession = MatchSession.create(matchPlayerCount) { n ->
                        dppStrings.playerName(n)
                    }
                    route = DppRoute.MatchScoreboard
                }
            },
        )

        DppRoute.MatchScoreboard -> {
            val session = matchSession
            if (session == null) {
                LaunchedEffect(Unit) { goHome() }
            } else {
                // The finished session from onFinished replaces the stored one before the award
                // screen reads it.
                MatchScoreboardScreen(
                serial = serial,
                roundSeconds = preferences.prizeRoundSeconds,
                session = session,
                onFinished = {
                    matchSession = it
                    route = DppRoute.MatchAward
                },
                )
            }
        }

        DppRoute.MatchAward -> {
            val session = matchSession
            if (session == null) {
                LaunchedEffect(Unit) { goHome() }
            } else {
                MatchAwardScreen(
                    preferences = preferences,
                    session = session,
                    onDone = { goHome() },
                )
            }
        }

        DppRoute.Settings -> SettingsScreen(
            preferences = preferences,
            serial = serial,
            settingsPasswordLockEnabled = lockEnabled,
            onShowNavigationBarChange = onShowNavigationBarChange,
            creditCoins = creditCoins,
            onClearCredit = { setCreditCoins(0) },
            onHome = { goHome() },
            onExitApp = onExitApp,
        )
    }
    }
    }
}
