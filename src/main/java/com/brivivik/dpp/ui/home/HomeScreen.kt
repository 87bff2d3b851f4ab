/*
 * Draws the arcade home screen with two mode panels, a coin credit banner, a language switcher, a
 * play-history chip, a faint settings icon that opens settings after repeated taps, and an idle
 * attract overlay. The state lives in remembered holders inside HomeScreen, which hands them to
 * the top-level homeScreen* helpers. Coin frames from the serial manager arrive through a listener
 * that posts to the main looper, adds credit and may start prize mode. Each user action calls
 * homeScreenBumpActivity, which changes activityTick and so restarts the idle LaunchedEffect that
 * later raises the attract overlay. While passwordGateOpen is true, taps, coins, the attract
 * overlay and history are all suppressed.
 */
package com.brivivik.dpp.ui.home

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppLanguageSwitcher
import com.brivivik.dpp.ui.components.DppPageHeader
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Number of taps on the settings icon needed before onRequestSettings fires.
 */
private const val SECRET_TAP_COUNT = 10
/**
 * Largest gap allowed between two taps in one run. The gap is measured from the previous tap, not
 * from the first tap, so ten taps spread over more than three seconds still count if each gap is
 * short.
 */
private const val SECRET_TAP_RESET_MS = 3000L

// Any interaction hides the attract overlay and bumps the idle epoch (activityTick), which
// restarts the idle timer in HomeScreen.
private fun homeScreenBumpActivity(showAttract: MutableState<Boolean>, idleEpoch: MutableIntState) {
    showAttract.value = false
    // Only the change of this value matters, because activityTick is read solely as a
    // LaunchedEffect key.
    idleEpoch.intValue++
}

/**
 * Opens the history overlay. The entries are reloaded from preferences on every open, so they
 * reflect the stored history at the time of the tap, and they are set before the flag that shows
 * the overlay.
 */
internal fun homeScreenOpenHistory(
    passwordGateOpen: Boolean,
    preferences: DppPreferences,
    showAttract: MutableState<Boolean>,
    idleEpoch: MutableIntState,
    historyEntries: MutableState<List<PlayHistoryEntry>>,
    showHistory: MutableState<Boolean>,
) {
    // While the password gate is open, the call does nothing, including the activity bump.
    if (passwordGateOpen) return
    homeScreenBumpActivity(showAttract, idleEpoch)
    historyEntries.value = preferences.loadPlayHistory()
    showHistory.value = true
}

// Repeated quick taps on the hidden settings icon request the settings screen
internal fun homeScreenOnSecretIconTap(
    passwordGateOpen: Boolean,
    onRequestSettings: () -> Unit,
    showAttract: MutableState<Boolean>,
    idleEpoch: MutableIntState,
    lastSecretTapMs: MutableLongState,
    secretTapCount: MutableIntState,
) {
    if (passwordGateOpen) return
    // A tap counts as activity even when it does not complete the sequence.
    homeScreenBumpActivity(showAttract, idleEpoch)
    val now = System.currentTimeMillis()
    // The last tap time starts at 0, so the first tap always resets the count. Example: with taps
    // at 1000 ms and 3500 ms the gap is 2500, so the count goes to 2; a next tap at 7000 ms has a
    // gap of 3500 > 3000, so the count restarts at 0 and becomes 1.
    if (now - lastSecretTapMs.longValue > SECRET_TAP_RESET_MS) secretTapCount.intValue = 0
    lastSecretTapMs.longValue = now
    secretTapCount.intValue++
    if (secretTapCount.intValue >= SECRET_TAP_COUNT) {
        // The count is cleared before the callback, so any tap after settings were requested
        // starts a new run.
        secretTapCount.intValue = 0
        onRequestSettings()
    }
}

/**
 * Composes the home screen and owns all its state. The callbacks hand navigation, locale and
 * credit changes to the caller, and creditCoins is read back as the displayed credit.
 */
@Composable
fun HomeScreen(
    preferences: DppPreferences,
    serial: DppSerialManager,
    passwordGateOpen: Boolean,
    idleAttractSeconds: Int,
    creditCoins: Int,
    locale: DppLocale,
    onLocaleChange: (DppLocale) -> Unit,
    onRequestSettings: () -> Unit,
    onAddCoins: (Int) -> Unit,
    onOpenPrizeMode: () -> Unit,
    onOpenMatchMode: () -> Unit,
) {
    val s = dppStrings()
    // The state holders are also handed to the shared homeScreen* functions above.
    val secretTapCountState = remember { mutableIntStateOf(0) }
    // The delegated var reads and writes the same holder the helper functions mutate, so both see
    // one value.
    var secretTapCount by secretTapCountState
    val lastSecretTapMsState = remember { mutableLongStateOf(0L) }
    var lastSecretTapMs by lastSecretTapMsState
    val showAttractState = remember { mutableStateOf(false) }
    var showAttract by showAttractState
    val activityTickState = remember { mutableIntStateOf(0) }
    val activityTick by activityTickState
    val historyOpenState = remember { mutableStateOf(false) }
    var historyOpen by historyOpenState
    val historyEntriesState = remember { mutableStateOf<List<PlayHistoryEntry>>(emptyList()) }
    val historyEntries by historyEntriesState
    // The coin listener posts through this handler so that the state changes and callbacks run on
    // the main thread, whatever thread invokes the listener.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Read during composition and used as a DisposableEffect key, so the listener is registered
    // again when this setting changes.
    val coinStartEnabled = preferences.coinStartEnabled

    fun bumpActivity() {
        homeScreenBumpActivity(showAttractState, activityTickState)
    }

    // Runs once while the screen stays in composition. The flag is set on the caller's thread,
    // then applyHardwareSimulation runs on the IO dispatcher.
    LaunchedEffect(Unit) {
        serial.simulationEnabled = preferences.hardwareSimulation
        withContext(Dispatchers.IO) {
            preferences.applyHardwareSimulation(serial)
        }
    }

    // The listener captures passwordGateOpen, so the keys make it register again with fresh
    // values. onDispose removes the previous listener before the new one is added.
    DisposableEffect(serial, passwordGateOpen, coinStartEnabled) {
        // Coin frames from the board: first data byte is the number of coins inserted
        val listener: (DppFrame, String, String) -> Unit = { f, dir, _ ->
            if (dir == "RX" && f.cmd == DppProtocol.CMD_COIN) {
                if (!passwordGateOpen) {
                    // The byte is masked to an unsigned value, so 0xFF gives 255 rather than -1.
                    // An empty data array gives 0, which the next check drops.
                    val count = f.data.firstOrNull()?.toInt()?.and(0xFF) ?: 0
                    if (count > 0) {
                        mainHandler.post {
                            bumpActivity()
                            onAddCoins(count)
                            // Reads the preference when the posted block runs rather than the
                            // value captured at composition.
                            if (preferences.coinStartEnabled) {
                                onOpenPrizeMode()
                            }
                        }
                    }
                }
            }
        }
        serial.addListener(listener)
        onDispose { serial.removeListener(listener) }
    }

    // Closing the gate clears any partial tap run. Opening it hides the attract overlay.
    LaunchedEffect(passwordGateOpen) {
        if (!passwordGateOpen) {
            secretTapCount = 0
            lastSecretTapMs = 0L
        } else {
            showAttract = false
        }
    }

    // Any key change cancels a pending delay and starts over, so each bump of activityTick pushes
    // the overlay back. Inserted credit or an overlay already showing stops the timer.
    LaunchedEffect(activityTick, idleAttractSeconds, passwordGateOpen, showAttract, creditCoins) {
        if (passwordGateOpen || showAttract || creditCoins > 0) return@LaunchedEffect
        // The idle time is clamped to 5..600 seconds. For example, 2 gives 5000 ms and 1000 gives
        // 600000 ms.
        val ms = idleAttractSeconds.coerceIn(5, 600) * 1000L
        delay(ms)
        // The condition is checked again after the delay, using the values captured when this
        // effect launched.
        if (isActive && !passwordGateOpen && creditCoins <= 0) showAttract = true
    }

    // Local wrappers bind the state holders so the click lambdas below stay short.
    fun openHistory() {
        homeScreenOpenHistory(
            passwordGateOpen = passwordGateOpen,
            preferences = preferences,
            showAttract = showAttractState,
            idleEpoch = activityTickState,
            historyEntries = historyEntriesState,
            showHistory = historyOpenState,
        )
    }

    fun onSecretIconTap() {
        homeScreenOnSecretIconTap(
            passwordGateOpen = passwordGateOpen,
            onRequestSettings = onRequestSettings,
            showAttract = showAttractState,
            idleEpoch = activityTickState,
            lastSecretTapMs = lastSecretTapMsState,
            secretTapCount = secretTapCountState,
        )
    }

    // Both mode entries count as activity before leaving, so the idle timer is reset if the screen
    // stays.
    val openPrizeMode = {
        bumpActivity()
        onOpenPrizeMode()
    }

    val openMatchMode = {
        bumpActivity()
        onOpenMatchMode()
    }

    DppScreen {
        val iconInteraction = remember { MutableInteractionSource() }
        // A 56 dp circular tap target with no ripple and a faint icon, so the settings entry is
        // hard to notice. It is disabled while the gate is open.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .size(56.dp)
                .clip(CircleShape)
                .clickable(
                    interactionSource = iconInteraction,
                    indication = null,
                    enabled = !passwordGateOpen,
                ) { onSecretIconTap() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Settings,
                contentDescription = s.settingsCd,
                tint = DppColors.creamMuted.copy(alpha = 0.28f),
                modifier = Modifier.size(28.dp),
            )
        }

        // A locale change counts as activity and is then passed up to the caller.
        DppLanguageSwitcher(
            locale = locale,
            onLocaleChange = {
                bumpActivity()
                onLocaleChange(it)
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
        )

        // The chip sits at the top center. Its click opens history, which is also blocked inside
        // homeScreenOpenHistory when the gate is open.
        PlayHistoryChip(
            onClick = { openHistory() },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp),
            enabled = !passwordGateOpen,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DppPageHeader(
                eyebrow = s.brandEyebrow,
                title = s.brandTitle,
                subtitle = s.homeSubtitle,
                44.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The weight makes the panel row take the height left below the header, and the two
            // panels share it equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While the gate is open, no click handler is passed, so the prize panel offers no
                // action. Otherwise it bumps activity and opens prize mode.
                DppGlassPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    baseColor = DppColors.emberGlass,
                    onClick = if (passwordGateOpen) null else { { openPrizeMode() } },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Column {
                            Text(
                                text = s.prizeMode,
                                color = DppColors.cream,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                text = s.prizeModeEn,
                                color = DppColors.amber,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 3.sp,
                            )
                        }
                        Column {
                            Text(
                                text = s.prizeModeDesc,
                                color = DppColors.cream,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            DppSplashSubtitle(text = s.prizeModeFee)
                        }
                    }
                }
                // Same rule as the prize panel, but the click opens match mode.
                DppGlassPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    baseColor = DppColors.matchGlass,
                    onClick = if (passwordGateOpen) null else { { openMatchMode() } },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Column {
                            Text(
                                text = s.matchMode,
                                color = DppColors.cream,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                text = s.matchModeEn,
                                color = DppColors.matchLavender,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 3.sp,
                            )
                        }
                        Column {
                            Text(
                                text = s.matchModeDesc,
                                color = DppColors.cream,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            DppSplashSubtitle(text = s.matchModePlayers)
                        }
                    }
                }
            }
        }

        // The credit banner shows only while some credit exists and the gate is closed. Its 56 dp
        // top padding places it below the history chip, which sits at 16 dp.
        if (creditCoins > 0 && !passwordGateOpen) {
            DppGlassPanel(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 56.dp)
                    .widthIn(max = 280.dp),
                baseColor = DppColors.emberGlass,
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = s.coinsInsertedTitle,
                        color = DppColors.amber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                    DppSplashTitle(
                        text = creditCoins.toString(),
                        fontSize = 36.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // The overlay also yields to open history and to any credit. Dismissing it bumps activity,
        // which clears showAttract and restarts the idle timer.
        if (showAttract && !passwordGateOpen && creditCoins <= 0 && !historyOpen) {
            // The config is read on each composition while the overlay is shown.
            val prizeConfig = preferences.prizeDispenseConfig
            AttractOverlay(prizeConfig, onDismiss = { bumpActivity() })
        }

        // Closing history clears the flag and bumps activity, so the idle countdown starts fresh
        // after the overlay closes.
        if (historyOpen && !passwordGateOpen) {
            PlayHistoryOverlay(
                entries = historyEntries,
                onDismiss = {
                    historyOpen = false
                    bumpActivity()
                },
            )
        }
    }
}
