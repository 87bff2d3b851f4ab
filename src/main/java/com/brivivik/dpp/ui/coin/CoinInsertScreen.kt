/*
 * A landscape Compose screen that waits for coins and shows progress toward a coin target. Coins
 * reach the caller through onAddCoin from two sources: coin frames read from the serial board, and
 * credits paid by phone that are polled from the back end. A two-second loop refreshes the time,
 * the machine row id and the heartbeat state. Those values decide whether a pay QR can show, and a
 * keyed effect then loads the QR bitmap. The body shows the status panel beside the QR when it is
 * ready, and a single centred status panel when it is not. CoinStatusGlass draws that panel.
 */
package com.brivivik.dpp.ui.coin

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.net.DppHeartbeatHolder
import com.brivivik.dpp.net.DppPayCreditClient
import com.brivivik.dpp.ui.components.DppGhostChip
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppHowtoChip
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.debug.HardwareSimDebugOverlay
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.delay

/** Pause between pay-by-phone credit polls while the pay QR shows. */
private const val PAY_CREDIT_POLL_MS = 3_000L

/**
 * 投币待命。
 * 有支付码且在线时右侧常驻二维码。
 */
@Composable
fun CoinInsertScreen(
    preferences: DppPreferences,
    serial: DppSerialManager,
    modeLabel: String,
    gradientStart: Color,
    gradientEnd: Color,
    feeHeadline: String,
    feeSubline: String,
    coins: Int,
    coinsTarget: Int,
    starting: Boolean,
    onAddCoin: (Int) -> Unit,
    onHowto: () -> Unit,
    onBackToHome: () -> Unit,
    onAttractHowto: (() -> Unit)? = null,
    ghostLabel: String? = null,
    onGhost: (() -> Unit)? = null,
) {
    // tick holds the wall-clock time passed to shouldShowPayQr; the polling loop below advances
    // it, and this seed only covers the first composition.
    val strings = dppStrings()
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Seeded from preferences so the first frame already gates the QR correctly before the loop's
    // first pass runs.
    var machineSynced by remember { mutableStateOf(preferences.machineRowId) }
    var heartbeatOnline by remember { mutableStateOf(preferences.isHeartbeatOnline(System.currentTimeMillis())) }
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    val qrContext = preferences.appContext()
    // Remembered so every recomposition and every listener posts through the same main-thread
    // handler.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The effects below outlive recompositions, so they call the latest onAddCoin.
    val addCoin by rememberUpdatedState(onAddCoin)

    // Coin frames from the board (cmd 0x01): the first data byte, read unsigned, is the number of
    // coins inserted. Posting to the main looper keeps credit changes on the main thread, whatever
    // thread delivers the frame.
    DisposableEffect(serial) {
        // The third argument is ignored, and only frames received from the board (direction RX)
        // are considered.
        val listener: (DppFrame, String, String) -> Unit = { f, dir, _ ->
            if (dir == "RX" && f.cmd == DppProtocol.CMD_COIN) {
                // The mask undoes sign extension: a data byte of 0xFE is -2 as a Kotlin Byte, and
                // toInt().and(0xFF) gives 254. A frame with no data yields 0.
                val count = f.data.firstOrNull()?.toInt()?.and(0xFF) ?: 0
                // A count of zero (including an empty frame) adds nothing, so onAddCoin only ever
                // sees positive counts.
                if (count > 0) mainHandler.post { addCoin(count) }
            }
        }
        serial.addListener(listener)
        // Removal also runs when serial changes, because it is the effect key, so a replaced
        // manager never keeps calling into this screen.
        onDispose { serial.removeListener(listener) }
    }

    // Keyed on Unit, so this runs once for as long as the screen stays composed. A failing
    // sendOnce is swallowed by runCatching, and a null reporter skips the call, so neither stops
    // the refresh loop.
    LaunchedEffect(Unit) {
        runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
        while (true) {
            // These fields are plain reads of preferences rather than observed state, so a change
            // made elsewhere reaches the UI within at most one two-second pass.
            tick = System.currentTimeMillis()
            machineSynced = preferences.machineRowId
            heartbeatOnline = preferences.isHeartbeatOnline(tick)
            delay(2_000L)
        }
    }

    // All three conditions must hold. For example, an online heartbeat with machineRowId 0 still
    // hides the QR.
    val payQrReady =
        CoinPayQr.shouldShowPayQr(preferences, tick) && machineSynced > 0 && heartbeatOnline

    // The bitmap is reloaded whenever readiness, the synced row id or the heartbeat environment
    // changes. Setting it to null when not ready drops a QR that is no longer valid.
    LaunchedEffect(payQrReady, machineSynced, preferences.heartbeatEnv) {
        qrBitmap =
            if (payQrReady) CoinPayQr.loadCachedBitmap(qrContext, preferences) else null
    }
    // Pay by phone: while the QR shows, the back end is polled for credits paid through it; those
    // orders are acknowledged, and only when the back end takes the ack is its coins_total added
    // through onAddCoin, so an order is credited once. Hiding the QR (or leaving the screen)
    // cancels the loop.
    val payQrShown = payQrReady && qrBitmap != null
    // When payQrShown flips to false, the running poll coroutine is cancelled and the restarted
    // one returns at once, so polling only happens while the QR is on screen.
    LaunchedEffect(payQrShown) {
        if (!payQrShown) return@LaunchedEffect
        while (true) {
            // A null poll result or an empty credit list adds nothing this round; the loop simply
            // waits and polls again.
            val poll = DppPayCreditClient.pollPending(preferences)
            if (poll != null && poll.credits.isNotEmpty()) {
                // Every order number in the batch is acknowledged together. If the ack is refused,
                // coinsTotal is not added.
                if (DppPayCreditClient.ack(preferences, poll.credits.map { it.orderNo })) {
                    addCoin(poll.coinsTotal)
                }
            }
            // The pause runs after every pass, including failed ones, so the back end is contacted
            // at most about once per PAY_CREDIT_POLL_MS.
            delay(PAY_CREDIT_POLL_MS)
        }
    }
    // Clamped so overpayment never shows a negative count: coins 5 with target 3 gives -2, which
    // becomes 0, and the panel reports ready.
    val remaining = (coinsTarget - coins).coerceAtLeast(0)
    // Re-created only when either colour changes. The top stop is 40% opaque and the bottom stop
    // 52%, which lets the glass panel show through.
    val statusBrush = remember(gradientStart, gradientEnd) {
        Brush.verticalGradient(
            colors = listOf(
                gradientStart.copy(alpha = 0.40f),
                gradientEnd.copy(alpha = 0.52f),
            ),
        )
    }

    // Layout from top to bottom: a chip and mode-label bar, a body that takes the remaining
    // height, then the simulation overlay when it is enabled.
    DppScreen(landscape = true) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every chip is disabled while starting, so no navigation can happen once a start
                // is under way.
                DppGhostChip(
                    text = strings.backHome,
                    onClick = onBackToHome,
                    enabled = !starting,
                )
                DppHowtoChip(
                    text = strings.howto,
                    onClick = onHowto,
                    enabled = !starting,
                )
                // The attract chip appears only when a callback is given. Its label drops trailing
                // full-width and ASCII question marks, so "How to play?" becomes "How to play".
                onAttractHowto?.let { openAttract ->
                    DppHowtoChip(
                        text = strings.attractHowToTitle.trimEnd('？', '?'),
                        onClick = openAttract,
                        enabled = !starting,
                    )
                }
                // Shown only when both the label and the callback are supplied.
                if (ghostLabel != null && onGhost != null) {
                    DppGhostChip(
                        text = ghostLabel,
                        onClick = onGhost,
                        enabled = !starting,
                    )
                }
                // The weighted spacer pushes the mode label to the right edge of the bar.
                Spacer(Modifier.weight(1f))
                Text(
                    text = modeLabel,
                    color = DppColors.amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
            }

            // Copying the delegated state into a local val allows a smart cast to non-null below.
            val shownQr = qrBitmap
            // payQrReady is checked again because the bitmap can still hold an old image until the
            // loading effect runs. Checking it hides the QR in the same frame that readiness is
            // lost.
            if (payQrReady && shownQr != null) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The status panel and the QR panel both use weight 1f, so each takes half the
                    // row.
                    CoinStatusGlass(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        statusBrush = statusBrush,
                        title = feeHeadline,
                        subtitle = feeSubline,
                        coins = coins,
                        coinsTarget = coinsTarget,
                        remaining = remaining,
                        starting = starting,
                    )
                    DppGlassPanel(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = strings.phonePay,
                                color = DppColors.cream,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = strings.scanToPay,
                                color = DppColors.amber,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 2.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                            BoxWithConstraints(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // 占满右侧 weight 区域：允许非正方形容器，用最小边做 QR 边长
                                val qrSize = if (maxWidth < maxHeight) maxWidth else maxHeight
                                // The QR edge is 96% of the box's shorter side: a 300×220 dp box
                                // gives 211.2 dp. Padding applied after the background leaves an 8
                                // dp cream margin inside the rounded clip.
                                Image(
                                    bitmap = shownQr.asImageBitmap(),
                                    contentDescription = strings.payQrCd,
                                    modifier = Modifier
                                        .size(qrSize * 0.96f)
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(DppColors.cream)
                                        .padding(8.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                    }
                }
            } else {
                // Without a QR, the subline also appears above the panel, in addition to the copy
                // inside it as its subtitle.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 36.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = feeSubline,
                        color = DppColors.creamMuted,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The panel is capped at 560 dp wide so it does not stretch across wide
                        // screens, and it uses 92% of the available height.
                        CoinStatusGlass(
                            modifier = Modifier
                                .widthIn(max = 560.dp)
                                .fillMaxWidth()
                                .fillMaxHeight(0.92f),
                            statusBrush = statusBrush,
                            title = feeHeadline,
                            subtitle = feeSubline,
                            coins = coins,
                            coinsTarget = coinsTarget,
                            remaining = remaining,
                            starting = starting,
                        )
                    }
                }
            }

            // The hardware simulation overlay appears only when the serial manager runs in
            // simulation mode, and its passage control is hidden here.
            if (serial.simulationEnabled) {
                HardwareSimDebugOverlay(
                    serial = serial,
                    showPassage = false,
                    modifier = Modifier.padding(start = 16.dp, bottom = 12.dp),
                )
            }
        }
    }
}

/**
 * Stateless status panel that renders only what it is given. The caller supplies remaining already
 * clamped at zero, and the status line prefers starting, then the coins still needed, then ready.
 */
@Composable
private fun CoinStatusGlass(
    modifier: Modifier,
    statusBrush: Brush,
    title: String,
    subtitle: String,
    coins: Int,
    coinsTarget: Int,
    remaining: Int,
    starting: Boolean,
) {
    val strings = dppStrings()
    DppGlassPanel(
        modifier = modifier,
        baseColor = statusBrush,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = strings.insertCoin,
                color = DppColors.amber,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(8.dp))
            DppSplashTitle(text = title, fontSize = 48.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = DppColors.creamMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // The progress text uses the raw coin count, which can exceed the target, while
            // remaining is clamped.
            Text(
                text = strings.coinsProgress(coins, coinsTarget),
                color = DppColors.cream,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(8.dp))
            // Starting takes priority over the coin count: with remaining 2 and starting true, the
            // starting text shows. Remaining 0 without starting shows the ready text.
            DppSplashSubtitle(
                text =
                    if (starting) {
                        strings.starting
                    } else if (remaining > 0) {
                        strings.coinsNeedMore(remaining)
                    } else {
                        strings.coinsReady
                    },
            )
        }
    }
}
