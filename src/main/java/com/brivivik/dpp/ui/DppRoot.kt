/*
 * Runs the kiosk's top-level navigation as one composable. It keeps the current route, coin
 * credit, prize outcome, match session, locale and last-interaction time in remembered state, and
 * it shows one screen for each route. Screens report user actions through callbacks that change
 * the route or call the credit helpers, and every credit change is also written to DppPreferences.
 * Pointer input on the root box and every route change refresh the interaction timestamp. A
 * polling effect uses that timestamp to send most routes back to Home after ten minutes without
 * input. The top-level helpers take the state holders as parameters, so the same credit and reset
 * rules apply wherever they are called.
 */
package com.brivivik.dpp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
 * Idle limit in milliseconds: 10 * 60,000 = 600,000 ms, which is ten minutes.
 */
private const val IDLE_RETURN_HOME_MS = 10 * 60_000L

/**
 * Splash, Home, PrizePlay and MatchScoreboard are never sent back by the idle timeout, and every
 * other route is.
 */
private fun DppRoute.subjectToIdleReturnHome(): Boolean =
    this != DppRoute.Splash &&
        this != DppRoute.Home &&
        this != DppRoute.PrizePlay &&
        this != DppRoute.MatchScoreboard

internal fun bumpInteraction(lastInteractionMs: MutableLongState) {
    // Uses wall-clock time, so a change to the system clock shortens or lengthens the idle window
    // that is measured against this value.
    lastInteractionMs.longValue = System.currentTimeMillis()
}

private fun setCredit(creditCoins: MutableIntState, preferences: DppPreferences, value: Int) {
    // Negative values are clamped, so setCredit(-3) stores 0. The persisted value is read back
    // from the state so that preferences and UI always agree.
    creditCoins.intValue = value.coerceAtLeast(0)
    preferences.creditCoins = creditCoins.intValue
}

internal fun addCredit(
    lastInteractionMs: MutableLongState,
    creditCoins: MutableIntState,
    preferences: DppPreferences,
    amount: Int,
) {
    // Zero or negative amounts change nothing and do not count as interaction. For example,
    // addCredit(2) with a balance of 3 stores 5.
    if (amount <= 0) return
    bumpInteraction(lastInteractionMs)
    setCredit(creditCoins, preferences, creditCoins.intValue + amount)
}

internal fun goHome(
    lastPrizeOutcome: MutableState<PrizeOutcome?>,
    matchSession: MutableState<MatchSession?>,
    showPasswordGate: MutableState<Boolean>,
    route: MutableState<DppRoute>,
    lastInteractionMs: MutableLongState,
) {
    // Per-round data is cleared so that a later visit to PrizeResult, MatchScoreboard or
    // MatchAward without fresh data falls back to Home instead of showing stale results.
    lastPrizeOutcome.value = null
    matchSession.value = null
    showPasswordGate.value = false
    route.value = DppRoute.Home
    bumpInteraction(lastInteractionMs)
}

@Composable
fun DppRoot(
    preferences: DppPreferences,
    serial: DppSerialManager,
    showNavigationBar: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
    onExitApp: () -> Unit,
) {
    // The state holders are also handed to the shared goHome/addCredit/bumpInteraction above.
    val routeState = remember { mutableStateOf(DppRoute.Splash) }
    var route by routeState
    val showPasswordGateState = remember { mutableStateOf(false) }
    var showPasswordGate by showPasswordGateState
    val lastPrizeOutcomeState = remember { mutableStateOf<PrizeOutcome?>(null) }
    var lastPrizeOutcome by lastPrizeOutcomeState
    var matchPlayerCount by remember { mutableIntStateOf(1) }
    val matchSessionState = remember { mutableStateOf<MatchSession?>(null) }
    var matchSession by matchSessionState
    // The balance is read from preferences only on first composition, and after that the state is
    // the source that gets written back.
    val creditCoinsState = remember { mutableIntStateOf(preferences.creditCoins) }
    var creditCoins by creditCoinsState
    val lastInteractionMsState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var lastInteractionMs by lastInteractionMsState
    var uiLocale by remember { mutableStateOf(DppLocale.fromCode(preferences.uiLocaleCode)) }
    // The string table is rebuilt only when the locale changes, and it is supplied to all screens
    // below through localDppStrings.
    val dppStrings = remember(uiLocale) { DppStrings.forLocale(uiLocale) }

    DisposableEffect(Unit) {
        // Remote clears set both the in-memory balance and the stored one directly, without
        // counting as user interaction.
        DppRemoteUiBridge.onClearCreditCoins = {
            creditCoins = 0
            preferences.creditCoins = 0
        }
        ClearCreditCoinsOnDispose()
    }

    LaunchedEffect(route) {
        // Any navigation counts as interaction, so the idle window restarts each time the route
        // changes.
        lastInteractionMs = System.currentTimeMillis()
    }

    LaunchedEffect(route) {
        // The effect is relaunched on every route change, which cancels the previous loop. Exempt
        // routes exit at once.
        if (!route.subjectToIdleReturnHome()) return@LaunchedEffect
        delay(1_000L)
        // The timestamp is checked once per second, so the return happens up to about one second
        // after the limit. For example, with the last input at T, the route switches to Home
        // between T+600,000 and about T+601,000 ms.
        while (route.subjectToIdleReturnHome()) {
            if (System.currentTimeMillis() - lastInteractionMs >= IDLE_RETURN_HOME_MS) {
                // These are the same resets as goHome, written against the delegated state. The
                // fresh timestamp set here keeps Home from starting with an already-expired
                // window.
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
        bumpInteraction(lastInteractionMsState)
    }

    fun setCreditCoins(value: Int) {
        setCredit(creditCoinsState, preferences, value)
    }

    fun addCreditCoins(amount: Int) {
        addCredit(lastInteractionMsState, creditCoinsState, preferences, amount)
    }

    /** Returns false when credit is insufficient. */
    fun spendCreditCoins(amount: Int): Boolean {
        // Negative requests count as zero and succeed without changing anything. With a balance of
        // 0, spendCreditCoins(1) returns false and the balance stays 0.
        val cost = amount.coerceAtLeast(0)
        if (cost <= 0) return true
        if (creditCoins < cost) return false
        bumpUserInteraction()
        setCreditCoins(creditCoins - cost)
        return true
    }

    fun goHome() {
        goHome(lastPrizeOutcomeState, matchSessionState, showPasswordGateState, routeState, lastInteractionMsState)
    }

    CompositionLocalProvider(localDppStrings provides dppStrings) {
    // Input anywhere on the screen feeds the idle timer, both through observeInteractions and
    // through the tap detector below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { observeInteractions(lastInteractionMsState) }
            .pointerInput(Unit) {
                // Presses, taps, double taps and long presses each refresh the timestamp.
                detectTapGestures(
                    onPress = { bumpUserInteraction() },
                    onTap = { bumpUserInteraction() },
                    onDoubleTap = { bumpUserInteraction() },
                    onLongPress = { bumpUserInteraction() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
    // Exactly one screen is composed for the current route, and changing route swaps the whole
    // content.
    when (route) {
        // The splash sets the route directly, and the route-change effect above supplies the
        // timestamp refresh.
        DppRoute.Splash -> SplashScreen(onFinished = { route = DppRoute.Home })

        DppRoute.Home -> {
            HomeScreen(
                preferences = preferences,
                serial = serial,
                passwordGateOpen = showPasswordGate,
                idleAttractSeconds = preferences.idleAttractSeconds,
                creditCoins = creditCoins,
                locale = uiLocale,
                onLocaleChange = {
                    uiLocale = it
                    preferences.uiLocaleCode = it.code
                },
                onRequestSettings = { showPasswordGate = true },
                onAddCoins = { addCreditCoins(it) },
                onOpenPrizeMode = { route = DppRoute.PrizeMap },
                onOpenMatchMode = { route = DppRoute.MatchSelect },
            )
            // The gate dialog is drawn on top of Home. A correct entry closes the gate first and
            // then opens Settings.
            if (showPasswordGate) {
                PasswordGateDialog(
                    showNavigationBar = showNavigationBar,
                    onDismiss = { showPasswordGate = false },
                    onVerified = {
                        showPasswordGate = false
                        route = DppRoute.Settings
                    },
                    verifyPassword = { it == preferences.settingsPassword },
                )
            }
        }

        // Both back and close return to the coin screen rather than Home.
        DppRoute.PrizeHowto -> PrizeHowtoScreen(
            showSmallPrize = preferences.prizeDispenseConfig.smallPrizeEnabled,
            onBack = { route = DppRoute.PrizeCoin },
            onClose = { route = DppRoute.PrizeCoin },
        )

        DppRoute.PrizeMap -> PrizeMapPreviewScreen(
            config = preferences.prizeDispenseConfig,
            onBack = { goHome() },
            onContinue = { route = DppRoute.PrizeCoin },
        )

        // Starting a round costs one coin. If the balance is too low, the route stays on the coin
        // screen.
        DppRoute.PrizeCoin -> PrizeCoinScreen(
            preferences = preferences,
            serial = serial,
            creditCoins = creditCoins,
            onAddCoin = { addCreditCoins(it) },
            onBack = { goHome() },
            onHowto = { route = DppRoute.PrizeHowto },
            onStart = {
                if (spendCreditCoins(1)) route = DppRoute.PrizePlay
            },
        )

        // The outcome is stored before the route switches, so PrizeResult finds it on its first
        // composition.
        DppRoute.PrizePlay -> PrizePlayScreen(
            serial = serial,
            roundSeconds = preferences.prizeRoundSeconds,
            smallPrizeEnabled = preferences.prizeDispenseConfig.smallPrizeEnabled,
            onRoundEnd = {
                lastPrizeOutcome = it
                route = DppRoute.PrizeResult
            },
        )

        DppRoute.PrizeResult -> {
            // The value is copied into a local so the smart cast to non-null holds for the screen
            // call.
            val outcome = lastPrizeOutcome
            if (outcome == null) {
                // When there is no outcome, the return to Home runs from an effect after
                // composition instead of changing state during composition.
                LaunchedEffect(Unit) { goHome() }
            } else {
                PrizeResultScreen(
                    outcome = outcome,
                    serial = serial,
                    preferences = preferences,
                    dispenseConfig = preferences.prizeDispenseConfig,
                    onAddCoins = { addCreditCoins(it) },
                    onDone = { goHome() },
                )
            }
        }

        DppRoute.MatchHowto -> MatchHowtoScreen(
            onBack = { route = DppRoute.MatchCoin },
            onClose = { route = DppRoute.MatchCoin },
        )

        // The chosen player count is kept for the coin screen and for creating the session.
        DppRoute.MatchSelect -> MatchPlayerSelectScreen(
            onBack = { goHome() },
            onSelectPlayers = {
                matchPlayerCount = it
                route = DppRoute.MatchCoin
            },
        )

        DppRoute.MatchCoin -> MatchCoinScreen(
            preferences = preferences,
            serial = serial,
            playerCount = matchPlayerCount,
            creditCoins = creditCoins,
            onAddCoin = { addCreditCoins(it) },
            onBack = { route = DppRoute.MatchSelect },
            onHome = { goHome() },
            onHowto = { route = DppRoute.MatchHowto },
            onStart = {
                val cost = matchPlayerCount.coerceIn(1, 4)
                if (spendCreditCoins(cost)) {
                    // The name callback receives a 1-based player number and asks the strings for
                    // a 0-based index, so player 1 gets playerName(0).
                    matchSession = MatchSession.create(matchPlayerCount) { n ->
                        dppStrings.playerName(n - 1)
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
                // The finished session from onMatchFinished replaces the stored one before the award
                // screen reads it.
                MatchScoreboardScreen(
                serial = serial,
                roundSeconds = preferences.prizeRoundSeconds,
                initialSession = session,
                onMatchFinished = {
                    matchSession = it
                    route = DppRoute.MatchAward
                },
                )
            }
        }

        DppRoute.MatchAward -> {
            val session = matchSession
            if (session == null) {
                // This uses the same post-composition fallback as the other result routes when no
                // session is stored.
                LaunchedEffect(Unit) { goHome() }
            } else {
                MatchAwardScreen(
                    preferences = preferences,
                    session = session,
                    onDone = { goHome() },
                )
            }
        }

        // Clearing credit from Settings stores 0 in both state and preferences, and the balance
        // shown here updates with it.
        DppRoute.Settings -> SettingsScreen(
            preferences = preferences,
            serial = serial,
            showNavigationBar = showNavigationBar,
            onShowNavigationBarChange = onShowNavigationBarChange,
            creditCoins = creditCoins,
            onClearCredit = { setCreditCoins(0) },
            onClose = { goHome() },
            onExitApp = onExitApp,
        )
    }
    }
    }
}
