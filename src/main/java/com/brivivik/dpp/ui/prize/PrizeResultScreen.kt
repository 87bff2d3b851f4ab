/*
 * Shows the end-of-round prize result and hands out the prize it names. On entry a LaunchedEffect
 * takes one of three paths: a single vend request when the config routes the grand prize to
 * vending, no dispense when PrizeRules gives no device, or serial dispense attempts that for a
 * grand prize may move once to another gift rod. Each path that runs to its end writes dispenseUi,
 * sends a round report through DppPrizeRoundReporter and adds a play-history entry, and the layout
 * reads dispenseUi to pick its texts and light the gift-rod grid. A tap anywhere or an inserted
 * coin seen on the serial link leaves through onDone, the coin path first passing its count to
 * onAddCoins.
 */
package com.brivivik.dpp.ui.prize

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.net.DppPrizeRoundReporter
import com.brivivik.dpp.net.DppPrizeVendRequester
import com.brivivik.dpp.net.PrizeDispenseReport
import com.brivivik.dpp.ui.components.DppAccentLine
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.debug.HardwareSimDebugOverlay
import com.brivivik.dpp.ui.debug.McuIoFeedbackPanel
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.CancellationException

/**
 * Runs the dispense once per outcome and config pair, then stays on screen until the player taps
 * or inserts coins.
 */
@Composable
fun PrizeResultScreen(
    outcome: PrizeOutcome,
    serial: DppSerialManager,
    preferences: DppPreferences,
    dispenseConfig: PrizeDispenseConfig = PrizeDispenseConfig.DEFAULT,
    onAddCoins: (Int) -> Unit = {},
    onDone: () -> Unit,
) {
    val s = dppStrings()
    // Starts as Idle and is written only by the LaunchedEffect below; the layout reads it on each
    // recomposition, so every state change redraws the panels.
    var dispenseUi by remember { mutableStateOf<DispenseUi>(DispenseUi.Idle) }

    // The coin listener posts through this handler so that onAddCoins and onDone run on the main
    // looper, whichever thread delivers the frame.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Worked out on every composition; it chooses both the vending path in the effect and the
    // vending layout of the right-hand panel.
    val useVendingGrand = dispenseConfig.grandUsesVending(outcome)

    // Keyed on outcome and dispenseConfig, so a change to either cancels this run and starts the
    // whole dispense, report and history sequence again.
    LaunchedEffect(outcome, dispenseConfig) {
        if (useVendingGrand) {
            // device is null because no serial rod is used, so the gift-rod grid lights no cell on
            // this path.
            dispenseUi = DispenseUi.Working(device = null, isRetry = false, viaVending = true)
            // The screen shows Working until this returns, and the single result decides between
            // Success and Failed with no retry.
            val vendResult = DppPrizeVendRequester.vendOnce(preferences, outcome)
            dispenseUi = if (vendResult.ok) {
                DispenseUi.Success(device = null, viaVending = true)
            } else {
                DispenseUi.Failed(devicesTried = emptyList(), viaVending = true)
            }
            // attempted is true but tried is empty, because the vend request involves no serial
            // device.
            DppPrizeRoundReporter.reportAsync(
                preferences = preferences,
                outcome = outcome,
                dispense = PrizeDispenseReport(
                    attempted = true,
                    success = vendResult.ok,
                    usedDevice = null,
                    tried = emptyList(),
                ),
            )
            preferences.addPlayHistory(
                PlayHistoryEntry.fromPrize(outcome, vendResult.ok),
            )
            return@LaunchedEffect
        }

        // When PrizeRules maps the outcome to no device, nothing is dispensed: the UI stays Idle,
        // the report says no attempt was made, and history records a null result.
        val baseDevice = PrizeRules.dispenseDevice(outcome, dispenseConfig) ?: run {
            dispenseUi = DispenseUi.Idle
            DppPrizeRoundReporter.reportAsync(
                preferences = preferences,
                outcome = outcome,
                dispense = PrizeDispenseReport(
                    attempted = false,
                    success = null,
                    usedDevice = null,
                    tried = emptyList(),
                ),
            )
            // A null dispenseSucceeded keeps "nothing was dispensed" apart from both success and
            // failure in the history.
            preferences.addPlayHistory(
                PlayHistoryEntry.fromPrize(outcome, dispenseSucceeded = null),
            )
            return@LaunchedEffect
        }
        // Failover needs both a grand prize and PrizeRules approving it for this device; every
        // other case gets exactly one attempt.
        val allowFailover = outcome.kind == PrizeKind.Grand &&
            PrizeRules.shouldFailoverGiftRod(baseDevice, dispenseConfig)
        val maxAttempts = if (allowFailover) PrizeRules.GRAND_DISPENSE_MAX_ATTEMPTS else 1
        // Simulation uses a fixed 8-second wait; real hardware uses the protocol's dispense
        // timeout.
        val dispenseTimeoutMs = if (serial.simulationEnabled) 8_000L else DppProtocol.DISPENSE_TIMEOUT_MS

        var currentDevice = baseDevice
        // Holds the reply to the latest attempt, or null when that attempt threw.
        var lastFrame: DppFrame? = null
        // Gets one entry per attempt in order, so it can repeat a device. Example: with three
        // attempts from device 4, it ends as [4, d, d], where d is nextGiftRodDevice(4).
        val tried = mutableListOf<Int>()

        for (attempt in 0 until maxAttempts) {
            tried.add(currentDevice)
            // isRetry is true for every attempt after the first, even when the device has not
            // changed, so the title then reads as a retry on the next rod.
            dispenseUi = DispenseUi.Working(currentDevice, isRetry = attempt > 0)
            // A thrown exception, including a timeout inside dispenseAndWait, becomes a null frame
            // and is handled as a failed attempt rather than ending the effect. Cancellation (the
            // screen left) ends the effect, so no unknown outcome is recorded as a failure.
            lastFrame = runCatching {
                serial.dispenseAndWait(
                    device = currentDevice,
                    quantity = 1,
                    timeoutMs = dispenseTimeoutMs,
                )
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()

            // A non-zero status byte at data[1] counts as dispensed.
            val code = lastFrame?.data?.getOrNull(1)?.toInt()?.and(0xff)
            // Example: data [0x05, 0x01] gives code 1 and succeeds; [0x05, 0x00] gives 0 and
            // fails; a one-byte payload or a null frame gives null and fails. A byte of 0xFF reads
            // as 255, not -1.
            val dispenseOk = code != null && code != 0

            // On success the loop stops at once, so later attempts never run and tried ends with
            // the device that worked.
            if (dispenseOk) {
                dispenseUi = DispenseUi.Success(
                    device = currentDevice,
                )
                DppPrizeRoundReporter.reportAsync(
                    preferences = preferences,
                    outcome = outcome,
                    dispense = PrizeDispenseReport(
                        attempted = true,
                        success = true,
                        usedDevice = currentDevice,
                        tried = tried.toList(),
                    ),
                )
                preferences.addPlayHistory(
                    PlayHistoryEntry.fromPrize(outcome, dispenseSucceeded = true),
                )
                return@LaunchedEffect
            }

            // The device changes only after the first failed attempt and only when it is a gift
            // rod in 3..8; any later attempts reuse that second device.
            if (allowFailover && attempt == 0 && currentDevice in 3..8) {
                currentDevice = PrizeRules.nextGiftRodDevice(currentDevice)
            }
        }

        // Reached only when every attempt failed; the Failed state swaps the two panels for a
        // single failure panel.
        dispenseUi = DispenseUi.Failed(
            devicesTried = tried.toList(),
        )
        // usedDevice is null because no rod dispensed, while tried lists every device attempted.
        DppPrizeRoundReporter.reportAsync(
            preferences = preferences,
            outcome = outcome,
            dispense = PrizeDispenseReport(
                attempted = true,
                success = false,
                usedDevice = null,
                tried = tried.toList(),
            ),
        )
        preferences.addPlayHistory(
            PlayHistoryEntry.fromPrize(outcome, dispenseSucceeded = false),
        )
    }

    // Keyed on serial, so a new manager gets the listener and the old one has it removed in
    // onDispose; nothing fires after the screen leaves composition.
    DisposableEffect(serial) {
        // The lambda keeps the onAddCoins and onDone from the composition that registered it,
        // because the effect restarts only when serial changes. The third argument is ignored.
        val listener: (DppFrame, String, String) -> Unit = { frame, direction, _ ->
            if (direction == "RX" && frame.cmd == DppProtocol.CMD_COIN) {
                // An RX coin frame whose first data byte, read unsigned, is above zero ends the
                // screen. It reports that byte as the coin count and then calls onDone. A zero or
                // empty payload is ignored.
                frame.data.firstOrNull()?.toInt()?.and(0xff)?.takeIf { it > 0 }?.let { count ->
                    mainHandler.post {
                        // Coins are credited before onDone, so the next screen already sees the
                        // new count.
                        onAddCoins(count)
                        onDone()
                    }
                }
            }
        }
        serial.addListener(listener)
        onDispose { serial.removeListener(listener) }
    }

    val kindTitle = s.prizeKindTitle(outcome.kind)
    val endHint = s.endReasonHint(outcome.endReason, outcome.roundSecondsLimit)
    // Copying the state into a local val lets the when branches below smart-cast it, which the
    // delegated property cannot do.
    val ui = dispenseUi
    // Gives a device only for serial Working or Success, since vending, Idle and Failed carry
    // none. In Success it matches wonDevice, and the cell's won colours take priority.
    val dispensingDevice = when (ui) {
        is DispenseUi.Working -> ui.device
        is DispenseUi.Success -> ui.device
        else -> null
    }

    DppScreen {
        // The click has no ripple indication, and a tap calls onDone in every dispense state,
        // including while an attempt is still running.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDone,
                )
                .padding(horizontal = 36.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DppSplashEyebrow(s.gameResult)
            Spacer(Modifier.height(8.dp))
            DppSplashTitle(kindTitle, fontSize = 48.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            DppSplashSubtitle(s.endHintContinue(endHint))
            Spacer(Modifier.height(12.dp))
            DppAccentLine(width = 120.dp)
            Spacer(Modifier.height(18.dp))

            // Failure takes the whole panel area; every other state splits it into a status panel
            // and an instructions panel.
            when (ui) {
                is DispenseUi.Failed -> {
                    DppGlassPanel(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        baseColor = DppColors.emberGlass,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = s.dispenseFailed,
                                color = DppColors.Orange,
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Spacer(Modifier.height(10.dp))
                            DppSplashSubtitle(s.askStaff)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = s.tapScreenContinue,
                                color = DppColors.CreamMuted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                else -> {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DppGlassPanel(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            baseColor = DppColors.emberGlass,
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                DppSplashTitle(
                                    text = when (ui) {
                                        is DispenseUi.Working -> if (ui.isRetry) {
                                            s.retryNextRod
                                        } else {
                                            s.dispensing
                                        }
                                        is DispenseUi.Success -> s.dispenseOk
                                        // Idle persists for a non-None kind when PrizeRules gives
                                        // no device, and that case still shows the preparing text.
                                        DispenseUi.Idle -> if (outcome.kind == PrizeKind.None) {
                                            s.keepTrying
                                        } else {
                                            s.preparingDispense
                                        }
                                        is DispenseUi.Failed -> s.dispenseFailStaff
                                    },
                                    fontSize = 28.sp,
                                    textAlign = TextAlign.Center,
                                )
                                // Only a no-prize result gets the extra encouragement line under
                                // the title.
                                if (outcome.kind == PrizeKind.None) {
                                    Spacer(Modifier.height(10.dp))
                                    DppSplashSubtitle(s.betterNextTime)
                                }
                            }
                        }
                        DppGlassPanel(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        ) {
                            // The vending grand prize, the serial grand prize and all other kinds
                            // each get their own layout; only the serial grand prize shows the rod
                            // grid.
                            when {
                                outcome.kind == PrizeKind.Grand && useVendingGrand -> Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.SpaceBetween,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        text = s.takePrize,
                                        color = DppColors.Cream,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Column(horizontalAlignment = Alignment.Start) {
                                        Text(
                                            text = s.vendMachineLabel,
                                            color = DppColors.Amber,
                                            fontSize = 28.sp,
                                            fontWeight = FontWeight.Black,
                                        )
                                        // A blank merchant name shows a dash, so the line never
                                        // renders empty.
                                        Text(
                                            text = dispenseConfig.grandVendingMerchantName.ifBlank { "—" },
                                            color = DppColors.Cream,
                                            fontSize = 22.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                    DppSplashSubtitle(s.tapOrCoin)
                                }
                                outcome.kind == PrizeKind.Grand -> Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.SpaceBetween,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        text = s.takeGiftRod,
                                        color = DppColors.Cream,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // The cell being tried is highlighted while Working and marked
                                    // as won after Success, and it follows the failover to the
                                    // second device.
                                    GiftRodMap(
                                        activeDevice = dispensingDevice,
                                        wonDevice = (dispenseUi as? DispenseUi.Success)?.device,
                                    )
                                    DppSplashSubtitle(s.tapOrCoin)
                                }
                                else -> Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.SpaceBetween,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Small prizes ask the player to collect; any other kind
                                    // reaching this branch gets a thank-you.
                                    Text(
                                        text = if (outcome.kind == PrizeKind.Small) s.takePrize else s.thanksPlay,
                                        color = DppColors.Cream,
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    DppSplashSubtitle(s.tapOrCoinContinue)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Hardware debug overlays are drawn over the result only when the serial manager runs in
        // simulation.
        if (serial.simulationEnabled) {
            McuIoFeedbackPanel(
                serial = serial,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .fillMaxWidth(0.36f),
            )
            HardwareSimDebugOverlay(
                serial = serial,
                showPassage = false,
                showDispense = true,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
            )
        }
    }
}

/**
 * 禮物棒布局：
 *   CH3 CH4 CH5
 *   CH6 CH7 CH8
 */
@Composable
private fun GiftRodMap(
    activeDevice: Int?,
    wonDevice: Int?,
) {
    // Draws gift rods 3 to 8 as two rows of three equal-width cells. It relies on giftRodLabel
    // returning a label for each of these devices, since the !! throws on null.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (device in 3..5) {
                val label = PrizeRules.giftRodLabel(device)!!
                GiftRodCell(
                    label = label,
                    isDispensing = activeDevice == device,
                    isWon = wonDevice == device,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (device in 6..8) {
                val label = PrizeRules.giftRodLabel(device)!!
                GiftRodCell(
                    label = label,
                    isDispensing = activeDevice == device,
                    isWon = wonDevice == device,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun GiftRodCell(
    label: PrizeRules.GiftRodLabel,
    isDispensing: Boolean,
    isWon: Boolean,
    modifier: Modifier = Modifier,
) {
    val s = dppStrings()
    // A won cell outranks a dispensing one, so in Success the amber colours show even though the
    // device is also the active one. Changes between states animate rather than jump.
    val borderColor by animateColorAsState(
        targetValue = when {
            isWon -> DppColors.Amber
            isDispensing -> DppColors.Orange
            else -> DppColors.CreamMuted.copy(alpha = 0.25f)
        },
        label = "rodBorder",
    )
    val fillColor by animateColorAsState(
        targetValue = when {
            isWon -> DppColors.Amber.copy(alpha = 0.35f)
            isDispensing -> DppColors.Orange.copy(alpha = 0.35f)
            else -> Color.Black.copy(alpha = 0.22f)
        },
        label = "rodFill",
    )
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(fillColor)
            .border(1.5.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp, vertical = 8.dp),
    ) {
        // Labels the cell by the rod number from PrizeRules, not by the device channel.
        Text(
            text = s.giftRodShort(label.rodNumber),
            color = DppColors.Cream,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        // The second line shows a take-prize prompt when won, a short dispensing note while
        // active, and otherwise the rod's position text.
        Text(
            text = when {
                isWon -> s.pleaseTake
                isDispensing -> s.dispensingShort
                else -> s.giftRodPos(label.rodNumber)
            },
            color = DppColors.CreamMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}
