/*
 * Runs one timed prize round on screen: it counts lane passages reported over the serial link,
 * counts down the round time, and ends the round once. The serial listener, the countdown
 * coroutine and the end chip all stop play through finishRound. Its compareAndSet on the shared
 * ended flag lets only the first caller score the per-lane tallies with PrizeRules and set
 * pendingOutcome and ending. A second effect then waits briefly and passes the outcome to
 * onRoundEnd. Scored lanes fly one at a time from the board into the dock, and later lanes wait in
 * a queue until the current ball lands.
 */
package com.brivivik.dpp.ui.prize

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.components.DppActionChip
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.components.LaneBallFlyRequest
import com.brivivik.dpp.ui.components.ScoredLaneBallFlyLayer
import com.brivivik.dpp.ui.components.ScoredLaneDock
import com.brivivik.dpp.ui.debug.HardwareSimDebugOverlay
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 獎券模式：本地記錄每道的進球數，
 * 球打完、倒數結束或手動結束後回報結果。
 */
@Composable
fun PrizePlayScreen(
    serial: DppSerialManager,
    roundSeconds: Int = DEFAULT_ROUND_SECONDS,
    smallPrizeEnabled: Boolean = false,
    onRoundEnd: (PrizeOutcome) -> Unit,
) {
    val s = dppStrings()
    // Clamps the round length to 10..300 seconds, so a value of 5 becomes 10, 600 becomes 300, and
    // the default 60 is kept.
    val seconds = roundSeconds.coerceIn(10, 300)
    // Keyed on the clamped length, so a different length gives a fresh countdown value.
    var remainSeconds by remember(seconds) { mutableIntStateOf(seconds) }
    var ballCount by remember { mutableIntStateOf(0) }
    var ending by remember { mutableStateOf(false) }
    // These atomic holders are not Compose state, so changing them never triggers recomposition.
    // ballCount and ending copy them for display.
    val ended = remember { AtomicBoolean(false) }
    val ballsLaunched = remember { AtomicInteger(0) }
    // Holds one slot per lane, and lane n is counted in slot n-1. Its size is MAX_BALLS, which is
    // also 5, matching lanes 1..5.
    val laneCounts = remember { AtomicIntegerArray(MAX_BALLS) }
    // Serial callbacks post their work here, so counting and Compose state writes happen on the
    // main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // finishRound sets this before it sets ending, so the end effect sees the outcome as soon as
    // ending becomes true.
    var pendingOutcome by remember { mutableStateOf<PrizeOutcome?>(null) }
    var scoredLanes by remember { mutableStateOf(emptyList<Int>()) }
    var flyRequest by remember { mutableStateOf<LaneBallFlyRequest?>(null) }
    // Gives each fly request a new id, so two balls for the same lane still make distinct
    // requests.
    var flySeq by remember { mutableLongStateOf(0L) }
    var queuedLanes by remember { mutableStateOf(emptyList<Int>()) }
    var boardCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var dockCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Only one ball flies at a time; further lanes wait in the queue.
    fun enqueueLaneBall(lane: Int) {
        // A ball starts flying at once only if nothing is in flight and nothing is queued, so a
        // new lane never overtakes lanes already waiting. For example, if lane 2 is flying and
        // lanes 3 and then 1 arrive, the queue becomes [3, 1].
        if (flyRequest == null && queuedLanes.isEmpty()) {
            flySeq += 1
            flyRequest = LaneBallFlyRequest(flySeq, lane)
            return
        }
        queuedLanes = queuedLanes + lane
    }

    // Keyed on serial, so a new manager gets the listener re-registered, and the old listener is
    // removed when the screen leaves.
    DisposableEffect(serial) {
        val listener: (DppFrame, String, String) -> Unit = { frame, direction, _ ->
            // Lane report frame: the first data byte is the lane number (1..5).
            if (direction == "RX" && frame.cmd == DppProtocol.CMD_PASSAGE) {
                frame.data.firstOrNull()?.let { laneByte ->
                    val lane = laneByte.toInt() and 0xFF
                    if (lane in 1..5) {
                        mainHandler.post {
                            // The flag is checked when the posted block runs, not when the frame
                            // arrives, so passages queued before the round ended are dropped.
                            if (!ended.get()) {
                                laneCounts.incrementAndGet(lane - 1)
                                // Every accepted passage counts as a ball. The fifth one reaches
                                // MAX_BALLS and ends the round with reason MaxBalls, after its fly
                                // animation has already been queued.
                                val launchIndex = ballsLaunched.incrementAndGet()
                                ballCount = launchIndex
                                enqueueLaneBall(lane)
                                if (launchIndex >= MAX_BALLS) {
                                    finishRound(ended, laneCounts, seconds, smallPrizeEnabled, { pendingOutcome = it }, { ending = it }, RoundEndReason.MaxBalls)
                                }
                            }
                        }
                    }
                }
            }
        }
        serial.addListener(listener)
        onDispose { serial.removeListener(listener) }
    }

    // Ticks once per second. The flag is checked again after each delay, so a round that ended
    // mid-second is not decremented. From 60, the sixtieth tick reaches 0 and ends the round with
    // TimeUp.
    LaunchedEffect(Unit) {
        while (isActive && !ended.get() && remainSeconds > 0) {
            delay(1000)
            if (ended.get()) break
            remainSeconds -= 1
            if (remainSeconds <= 0) {
                finishRound(ended, laneCounts, seconds, smallPrizeEnabled, { pendingOutcome = it }, { ending = it }, RoundEndReason.TimeUp)
                break
            }
        }
    }

    // Re-runs whenever either key changes, and acts only once both are set. During the 700 ms wait
    // the header shows the end reason, and then onRoundEnd receives the outcome.
    LaunchedEffect(ending, pendingOutcome) {
        if (ending) {
            val outcome = pendingOutcome
            if (outcome != null) {
                delay(700)
                onRoundEnd(outcome)
            }
        }
    }

    // In the last 10 seconds, and after the round ends, the status text turns orange.
    val isUrgent = remainSeconds <= 10
    val simulationEnabled = serial.simulationEnabled

    DppScreen(showBackdrop = true) {
        // The coordinates of this full-size box are the source point for flying balls.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { boardCoordinates = it },
            contentAlignment = Alignment.TopStart,
        ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 36.dp, vertical = 22.dp),
        ) {
            // ── Header ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    DppSplashEyebrow(s.prizeMode)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (ending) {
                            // Chooses the text from the outcome's end reason. With no outcome yet,
                            // it falls back to the generic ended text.
                            when (pendingOutcome?.endReason) {
                                // Uses the limit recorded in the outcome, or the clamped length if
                                // it has none.
                                RoundEndReason.TimeUp -> s.timeUp(pendingOutcome?.roundSecondsLimit ?: seconds)
                                RoundEndReason.MaxBalls -> s.ballsFull
                                RoundEndReason.Manual -> s.roundEnded
                                null -> s.roundEnded
                            }
                        } else {
                            s.playing
                        },
                        fontSize = 16.sp,
                        color = if (isUrgent || ending) DppColors.orange else DppColors.creamMuted,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Disabled once ending is true. A tap that races another end path is still ignored
                // by finishRound's compareAndSet.
                DppActionChip(
                    text = s.endExit,
                    onClick = {
                        finishRound(
                            ended = ended,
                            laneCounts = laneCounts,
                            totalSeconds = seconds,
                            smallPrizeEnabled = smallPrizeEnabled,
                            onOutcome = { pendingOutcome = it },
                            onEnded = { ending = it },
                            reason = RoundEndReason.Manual,
                        )
                    },
                    enabled = !ending,
                )
            }

            Spacer(Modifier.height(14.dp))

            DppGlassPanel(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                baseColor = DppColors.emberGlass,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = s.timeLeft,
                        fontSize = 13.sp,
                        color = DppColors.amber,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp,
                    )
                    // Clamped so the display never shows a negative number.
                    DppSplashTitle(
                        text = remainSeconds.coerceAtLeast(0).toString(),
                        fontSize = 128.sp,
                        textAlign = TextAlign.Center,
                    )
                    DppSplashSubtitle(text = s.seconds)
                }
            }

            Spacer(Modifier.height(14.dp))

            DppGlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Shows the lanes that have landed, in landing order. The reported position is
                    // the target point for flying balls.
                    ScoredLaneDock(
                        lanes = scoredLanes,
                        onDockPositioned = { dockCoordinates = it },
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            text = s.balls,
                            fontSize = 13.sp,
                            color = DppColors.amber,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp,
                        )
                        // Shows the balls counted so far out of the limit, for example "3 / 5".
                        DppSplashTitle(
                            text = "$ballCount / $MAX_BALLS",
                            fontSize = 32.sp,
                        )
                    }
                }
            }
        }

        // When a ball lands, its lane is added to the dock and the request is cleared. The next
        // fly then starts from the head of the queue, so with a queue of [3, 1] lane 3 flies next
        // and 1 waits.
        ScoredLaneBallFlyLayer(
            request = flyRequest,
            sourcePos = boardCoordinates,
            targetPos = dockCoordinates,
            onSettled = { lane ->
                scoredLanes = scoredLanes + lane
                flyRequest = null
                val queue = queuedLanes
                if (queue.isNotEmpty()) {
                    queuedLanes = queue.drop(1)
                    flySeq += 1
                    flyRequest = LaneBallFlyRequest(flySeq, queue.first())
                }
            },
        )

        // The hardware simulation overlay appears only when the serial manager is in simulation
        // mode.
        if (simulationEnabled) {
            HardwareSimDebugOverlay(
                serial,
                true,
                false,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 96.dp),
            )
        }
        }
    }
}

private const val DEFAULT_ROUND_SECONDS = 60
/**
 * Caps the balls per round and also sizes the per-lane tally array.
 */
private const val MAX_BALLS = 5

/**
 * This is the single end path for MaxBalls, TimeUp and Manual. It scores the tallies and then
 * reports the outcome first and the ending flag second.
 */
private fun finishRound(
    ended: AtomicBoolean,
    laneCounts: AtomicIntegerArray,
    totalSeconds: Int,
    smallPrizeEnabled: Boolean,
    onOutcome: (PrizeOutcome) -> Unit,
    onEnded: (Boolean) -> Unit,
    reason: RoundEndReason,
) {
    // Only the first caller to flip the flag goes on. Later calls from other end paths return
    // without changing anything.
    if (!ended.compareAndSet(false, true)) return
    // Copies the atomic tallies into a plain array, so scoring works on a fixed snapshot.
    val counts = IntArray(MAX_BALLS) { laneCounts.get(it) }
    onOutcome(PrizeRules.evaluate(counts, reason, totalSeconds, smallPrizeEnabled))
    // Runs after onOutcome, so the header and the end effect never see ending true without an
    // outcome.
    onEnded(true)
}
