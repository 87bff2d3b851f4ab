/*
 * Runs the scoreboard for a match. It counts lane-passage frames from the serial manager as balls
 * thrown, up to five per player per round, and runs a countdown for each round. When a round ends,
 * the lane counts go to MatchRules and MatchSessionLogic, which move the session on. Serial
 * callbacks are posted to the main looper, so hit counting, the end-of-round check and Compose
 * state all change on one thread, and an atomic flag keeps finishRound from scoring a round twice.
 * Each round begins when roundEpoch is bumped, which restarts both LaunchedEffects: one resets the
 * trackers, calls startSerialRound and shows the player prompt, and the other ticks the clock.
 * Hits also feed a queue of ball-fly animations into a dock, a round worth 30 shows a pulsing
 * overlay, and the score table works out each cell's state from the session's current round and
 * player.
 */
package com.brivivik.dpp.ui.match

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.hardware.dpp.DppFrame
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.hardware.dpp.DppSerialManager
import com.brivivik.dpp.ui.components.DppActionChip
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.components.LaneBallFlyRequest
import com.brivivik.dpp.ui.components.ScoredLaneBallFlyLayer
import com.brivivik.dpp.ui.components.ScoredLaneDock
import com.brivivik.dpp.ui.debug.HardwareSimDebugOverlay
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Balls per turn: the fifth counted hit ends the round. It also sizes the per-lane count array,
 * which the listener indexes by lane minus one for lanes 1..5.
 */
private const val MAX_BALLS = 5
/**
 * How long the now-playing prompt stays up after a round starts. The clock already runs during it,
 * because roundActive is set true before this delay begins.
 */
private const val PROMPT_MS = 3000L
/**
 * How long the perfect-30 overlay stays up mid-match, and on the last round also the wait before
 * onMatchFinished is called.
 */
private const val THIRTY_FLASH_MS = 2800L

/**
 * Colours used only by the perfect-30 overlay and its gradients.
 */
private val PerfectCyan = Color(0xFF22D3EE)
private val PerfectSky = Color(0xFF38BDF8)
private val PerfectWhite = Color(0xFFFFFFF5)
private val PerfectGold = Color(0xFFFDE68A)
private val PerfectNavy = Color(0xFF020617)

@Composable
fun MatchScoreboardScreen(
    serial: DppSerialManager,
    roundSeconds: Int,
    initialSession: MatchSession,
    onMatchFinished: (MatchSession) -> Unit,
) {
    val strings = dppStrings()
    // Round length is clamped to 10..300 seconds, so 5 becomes 10 and 600 becomes 300. Every
    // round's countdown restarts from this value.
    val durationSec = roundSeconds.coerceIn(10, 300)
    // The session is replaced, never edited in place, on each round result; assigning it
    // recomposes the header and the score table.
    var session by remember { mutableStateOf(initialSession) }
    val liveBalls = remember { mutableIntStateOf(0) }
    val remainingSeconds = remember { mutableIntStateOf(durationSec) }
    val showPrompt = remember { mutableStateOf(true) }
    val roundActive = remember { mutableStateOf(false) }
    val promptName = remember { mutableStateOf(initialSession.currentPlayer.name) }
    val lastScoreHint = remember { mutableStateOf<String?>(null) }
    val thirtyFlashPlayer = remember { mutableStateOf("") }
    val showThirtyFlash = remember { mutableStateOf(false) }

    // Plain atomics rather than Compose state: they hold the round's tallies for finishRound and
    // the hit handler, and the compare-and-set on roundFinished is what lets a round be scored
    // only once.
    val roundFinished = remember { AtomicBoolean(false) }
    val roundCount = remember { AtomicInteger(0) }
    // Hits per lane: index 0 holds lane 1 and index 4 holds lane 5. It is copied into an IntArray
    // for MatchRules.evaluate when the round ends.
    val laneCounts = remember { AtomicIntegerArray(MAX_BALLS) }
    // Lanes in the order they were hit, passed to applyRoundResult as the round's history.
    val laneHitLog = remember { CopyOnWriteArrayList<Int>() }
    val roundStartMs = remember { AtomicLong(0L) }

    // Serial frames are handed to this main-looper handler, and the delayed flash-hide and
    // match-finished callbacks run through it as well.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Bumping this value restarts both LaunchedEffects below, which is how a new round begins.
    val roundEpoch = remember { mutableIntStateOf(0) }

    // Ball-fly state: dockedLanes are balls already in the dock, laneBallFly is the one animation
    // in progress, pendingLaneFlies waits behind it, and laneBallFlySerial gives each request a
    // new id.
    val dockedLanes = remember { mutableStateOf<List<Int>>(emptyList()) }
    val laneBallFly = remember { mutableStateOf<LaneBallFlyRequest?>(null) }
    val laneBallFlySerial = remember { mutableLongStateOf(0L) }
    val pendingLaneFlies = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Layout coordinates of the whole board and of the dock, used as source and target of each fly
    // animation.
    var boardCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var dockCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Only sets the prompt and bumps the epoch; the LaunchedEffect that the epoch restarts does
    // the tracker reset and the serial call.
    fun startNextRound(forPlayer: String) {
        promptName.value = forPlayer
        showPrompt.value = true
        roundEpoch.intValue += 1
    }

    // Clears everything a round builds up and restamps the start time. It runs while roundActive
    // is still false, so the listener ignores any hit until the counts are zeroed.
    fun resetRoundTrackers() {
        roundFinished.set(false)
        roundCount.set(0)
        liveBalls.intValue = 0
        repeat(MAX_BALLS) { laneCounts.set(it, 0) }
        laneHitLog.clear()
        roundStartMs.set(System.currentTimeMillis())
        remainingSeconds.intValue = durationSec
        dockedLanes.value = emptyList()
        laneBallFly.value = null
        pendingLaneFlies.value = emptyList()
    }

    // Only one ball flies at a time. With nothing in flight and an empty queue, a request starts
    // at once with the next id; otherwise the lane is queued and the fly layer's onSettled starts
    // it later. Example: quick hits on lanes 2, 4, 4 fly lane 2 at once and leave [4, 4] queued.
    fun enqueueLaneFly(lane: Int) {
        if (laneBallFly.value == null && pendingLaneFlies.value.isEmpty()) {
            val id = laneBallFlySerial.longValue + 1L
            laneBallFlySerial.longValue = id
            laneBallFly.value = LaneBallFlyRequest(id, lane)
            return
        }
        pendingLaneFlies.value = pendingLaneFlies.value + lane
    }

    // Reached when the countdown hits zero, on the fifth hit, or from the end-pass chip. The
    // compare-and-set lets only the first call through until resetRoundTrackers clears the flag
    // for the next round.
    fun finishRound() {
        if (!roundFinished.compareAndSet(false, true)) return
        roundActive.value = false
        // Snapshot of the five lane counts taken after roundFinished is set, so no further hit is
        // added to this round.
        val counts = IntArray(MAX_BALLS) { laneCounts.get(it) }
        val result = MatchRules.evaluate(counts)
        // Clamped at zero so a wall-clock change cannot yield a negative round time.
        val elapsed = (System.currentTimeMillis() - roundStartMs.get()).coerceAtLeast(0L)
        val historySnapshot = laneHitLog.toList()
        val advance = MatchSessionLogic.applyRoundResult(session, result, historySnapshot, elapsed)
        // Read before session is replaced, so the hint and the flash name the player who just
        // threw, not the next one.
        val previousPlayerName = session.currentPlayer.name
        // Example: the hint reads the player's name, a middle dot, then the localized text for the
        // result kind; it stays on screen until the next round ends.
        lastScoreHint.value = "$previousPlayerName · ${strings.matchScoreHint(result.kind)}"

        // Continue stores the new session, may flash a perfect 30 and hide it after
        // THIRTY_FLASH_MS, then starts the next player's round. Finished stores the final session
        // and does not start a round.
        when (advance) {
            is MatchRoundAdvance.Continue -> {
                session = advance.session
                val perfectFlash =
                    result.score == 30
                if (perfectFlash) {
                    thirtyFlashPlayer.value = previousPlayerName
                    showThirtyFlash.value = true
                    mainHandler.postDelayed({
                        showThirtyFlash.value = false
                    }, THIRTY_FLASH_MS)
                }
                // The prompt is drawn only while no flash shows, so after a perfect 30 the flash
                // covers the first 2.8 s of the 3 s prompt.
                startNextRound(advance.session.currentPlayer.name)
            }
            is MatchRoundAdvance.Finished -> {
                session = advance.session
                val delayMs =
                    if (result.score == 30) {
                        thirtyFlashPlayer.value = previousPlayerName
                        showThirtyFlash.value = true
                        THIRTY_FLASH_MS
                    } else {
                        600L
                    }
                // The finished session reaches the caller after 2.8 s when the last round scored
                // 30, otherwise after 600 ms, so the final score is briefly visible.
                mainHandler.postDelayed({ onMatchFinished(advance.session) }, delayMs)
            }
        }
    }

    // Runs on first composition with epoch 0 and again after each bump. It does nothing once the
    // match is finished.
    LaunchedEffect(roundEpoch.intValue) {
        if (session.matchFinished) return@LaunchedEffect
        promptName.value = session.currentPlayer.name
        showPrompt.value = true
        resetRoundTrackers()

        // startSerialRound is called on the IO dispatcher, off the main thread; the round becomes
        // active only after it returns.
        withContext(Dispatchers.IO) {
            startSerialRound(serial)
        }

        // Setting roundActive relaunches the timer effect and lets the listener count hits, while
        // the prompt still shows for PROMPT_MS.
        roundActive.value = true
        delay(PROMPT_MS)
        showPrompt.value = false
    }

    // Keyed on epoch and roundActive, so it relaunches when a round becomes active and is
    // cancelled when finishRound sets roundActive false. With durationSec 10, ten one-second ticks
    // bring remainingSeconds to 0 and call finishRound.
    LaunchedEffect(roundEpoch.intValue, roundActive.value) {
        if (!roundActive.value || session.matchFinished) return@LaunchedEffect
        // Skips the loop if the round already ended or the clock has already reached zero by the
        // time this effect starts.
        if (!isActive || !roundActive.value || roundFinished.get() || remainingSeconds.intValue <= 0) {
            return@LaunchedEffect
        }
        delay(1_000L)
        while (isActive && roundActive.value && !roundFinished.get()) {
            remainingSeconds.intValue -= 1
            if (remainingSeconds.intValue <= 0) finishRound()
            // Stops right after a zero or a finished round, so no extra second is waited or
            // subtracted.
            if (!isActive || !roundActive.value || roundFinished.get() || remainingSeconds.intValue <= 0) {
                break
            }
            delay(1_000L)
        }
    }

    // The listener is bound to this serial instance and removed on dispose, so a new serial
    // manager gets a fresh listener and the old one stops feeding this screen.
    DisposableEffect(serial) {
        // Lane hit frames carry the lane number (1..5) in their first data byte.
        val listener = { frame: DppFrame, direction: String, _: String ->
            if (direction == "RX" && frame.cmd == DppProtocol.CMD_PASSAGE) {
                // The byte is masked with 0xFF so a value above 127 reads as unsigned, not
                // negative. A frame with no data gives null and is dropped, as is any lane outside
                // 1..5.
                val lane = frame.data.firstOrNull()?.toInt()?.and(0xFF)
                if (lane != null && lane in 1..5) {
                    // The roundActive and roundFinished checks run inside the posted block on the
                    // main thread, so hits that arrive between rounds, or after the fifth ball,
                    // are dropped.
                    mainHandler.post {
                        if (roundActive.value && !roundFinished.get()) {
                            laneCounts.incrementAndGet(lane - 1)
                            laneHitLog.add(lane)
                            // roundCount is the ball number within the round; the fifth hit makes
                            // live 5 and ends the round.
                            val live = roundCount.incrementAndGet()
                            liveBalls.intValue = live
                            enqueueLaneFly(lane)
                            if (live >= MAX_BALLS) finishRound()
                        }
                    }
                }
            }
        }
        serial.addListener(listener)
        onDispose {
            serial.removeListener(listener)
        }
    }

    // The outer Box stacks the board, fly layer, prompt, flash and debug overlay; later children
    // draw on top of earlier ones.
    DppScreen(showParticles = true) {
        Box(modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { boardCoordinates = it }
        ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1.1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // currentRound is 1-based, matching the round header.
                    Text(
                        text = strings.matchRoundHeader(session.currentRound),
                        color = DppColors.Amber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Shows balls counted so far out of MAX_BALLS, for example 3 of 5.
                    Text(
                        text = strings.playerBalls(
                            session.currentPlayer.name,
                            liveBalls.intValue,
                            MAX_BALLS,
                        ),
                        color = DppColors.Cream,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The previous round's hint, shown only after at least one round has ended.
                    lastScoreHint.value?.let { hint ->
                        Text(
                            text = hint,
                            color = DppColors.Amber.copy(alpha = 0.85f),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Lists each landed ball's lane, in landing order; its reported position is the
                // fly target.
                ScoredLaneDock(
                    lanes = dockedLanes.value,
                    ballSize = 26.dp,
                    fontSize = 12f,
                    onDockPositioned = { dockCoordinates = it },
                )

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(horizontalAlignment = Alignment.End) {
                        // Live countdown, reset to durationSec by resetRoundTrackers at each round
                        // start.
                        DppSplashTitle(
                            text = remainingSeconds.intValue.toString(),
                            fontSize = 36.sp,
                            textAlign = TextAlign.End,
                        )
                        Text(
                            text = strings.seconds,
                            color = DppColors.CreamMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                    }
                    // Ends the round early through the same finishRound path, scoring whatever was
                    // hit so far; disabled between rounds and after the match.
                    DppActionChip(
                        text = strings.endPass,
                        enabled = roundActive.value && !session.matchFinished,
                        onClick = { finishRound() },
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            // Takes all remaining height below the header row.
            MatchScoreTable(
                session = session,
                roundActive = roundActive.value,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }

        // onSettled adds the lane to the dock, clears the flight and starts the next queued lane
        // with a fresh id, so the queue drains one animation at a time in hit order.
        ScoredLaneBallFlyLayer(
            request = laneBallFly.value,
            sourcePos = boardCoordinates,
            targetPos = dockCoordinates,
            onSettled = { landedLane ->
                dockedLanes.value = dockedLanes.value + landedLane
                laneBallFly.value = null
                val queue = pendingLaneFlies.value
                if (queue.isNotEmpty()) {
                    val lane = queue.first()
                    pendingLaneFlies.value = queue.drop(1)
                    val id = laneBallFlySerial.longValue + 1L
                    laneBallFlySerial.longValue = id
                    laneBallFly.value = LaneBallFlyRequest(id, lane)
                }
            },
        )

        // The prompt is hidden once the match is finished and while the perfect flash is up.
        if (showPrompt.value && !session.matchFinished && !showThirtyFlash.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    DppSplashEyebrow(strings.nowPlaying)
                    Spacer(Modifier.height(10.dp))
                    DppSplashTitle(
                        text = promptName.value.uppercase(),
                        fontSize = 48.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Mid-match the flash is hidden after THIRTY_FLASH_MS by the posted callback; on the last
        // round it stays until the screen is left.
        if (showThirtyFlash.value) {
            PerfectThirtyFlashOverlay(playerName = thirtyFlashPlayer.value)
        }

        // The hardware simulation overlay is drawn only when the serial manager reports simulation
        // enabled.
        if (serial.simulationEnabled) {
            HardwareSimDebugOverlay(
                serial,
                true,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
        }
    }
}

/**
 * Full-screen perfect-30 overlay driven by four infinite animations from one transition. The text
 * pulses between 0.92 and 1.18 scale every 380 ms, the backdrop's cyan centre strobes between 0.72
 * and 1 every 160 ms, and two rings grow from 0.85 to 1.35 while fading from 0.7 to 0 over 700 ms,
 * then restart rather than reverse.
 */
@Composable
private fun PerfectThirtyFlashOverlay(playerName: String) {
    val strings = dppStrings()
    val transition = rememberInfiniteTransition(label = "perfectThirty")
    val pulse by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(380, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    val strobe by transition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(160, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "strobe",
    )
    val ringScale by transition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ring",
    )
    val ringAlpha by transition.animateFloat(
        initialValue = 0.7f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ringAlpha",
    )
    // Strobe drives only the alpha of the centre colour, scaled to at most 0.55; the navy stops
    // stay fixed.
    val backdropGradient = listOf(
        Color(0xFF0E7490).copy(alpha = strobe * 0.55f),
        PerfectNavy.copy(alpha = 0.92f),
        PerfectNavy,
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = backdropGradient,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Outer cyan ring: scale and alpha are set in graphicsLayer, so each frame changes only
        // the drawing layer, not the layout size.
        Box(
            modifier = Modifier
                .size(280.dp)
                .graphicsLayer {
                    scaleX = ringScale
                    scaleY = ringScale
                    alpha = ringAlpha
                }
                .border(4.dp, PerfectCyan, CircleShape),
        )
        // Inner gold ring runs at 0.85 of the outer ring's scale and 0.8 of its alpha, so it
        // trails just inside it.
        Box(
            modifier = Modifier
                .size(220.dp)
                .graphicsLayer {
                    scaleX = ringScale * 0.85f
                    scaleY = ringScale * 0.85f
                    alpha = ringAlpha * 0.8f
                }
                .border(3.dp, PerfectGold.copy(alpha = 0.9f), CircleShape),
        )
        // The pulse scales the whole text block together around its centre.
        Column(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = pulse
                    scaleY = pulse
                }
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = strings.perfect,
                color = PerfectCyan,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 8.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = strings.fullScore,
                color = PerfectGold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 10.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "30!",
                style = TextStyle(
                    brush = Brush.verticalGradient(
                        listOf(PerfectWhite, PerfectCyan, PerfectSky),
                    ),
                    fontSize = 128.sp,
                    fontWeight = FontWeight.Black,
                ),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // A blank name falls back to the localized player label before uppercasing.
            Text(
                text = playerName.ifBlank { strings.playerFallback }.uppercase(),
                color = PerfectWhite,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = strings.perfectHint,
                color = PerfectCyan.copy(alpha = 0.9f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Cell has a recorded round score. */
private fun roundSettled(session: MatchSession, playerIndex: Int, roundIndex: Int): Boolean {
    // Once the match is finished, every cell counts as settled.
    if (session.matchFinished) return true
    // currentRound is 1-based and roundIndex 0-based. Example: round 2 with player index 1 to
    // play: round index 0 is settled for all players, round index 1 only for player 0, and round
    // index 2 for none.
    val currentRoundIdx = session.currentRound - 1
    val currentPlayerIdx = session.currentPlayerIndex
    if (roundIndex < currentRoundIdx) return true
    if (roundIndex > currentRoundIdx) return false
    return playerIndex < currentPlayerIdx
}

/**
 * True only for the current player's current-round cell while a round is active. The table checks
 * it before roundSettled, so that cell shows an ellipsis instead of a score.
 */
private fun isPlayingCell(
    session: MatchSession,
    playerIndex: Int,
    roundIndex: Int,
    roundActive: Boolean,
): Boolean =
    roundActive &&
        !session.matchFinished &&
        playerIndex == session.currentPlayerIndex &&
        roundIndex == session.currentRound - 1

/**
 * Score grid: a header row, then one equal-height row per player with a cell per score entry and a
 * total column. With four or more players, every size and font switches to a compact variant so
 * the rows fit.
 */
@Composable
private fun MatchScoreTable(
    session: MatchSession,
    roundActive: Boolean,
    modifier: Modifier = Modifier,
) {
    val strings = dppStrings()
    // Compact mode starts at four players; three or fewer keep the larger sizes.
    val compactPlayers = session.players.size >= 4
    val cellPadding = if (compactPlayers) 4.dp else 6.dp
    val nameWidth = if (compactPlayers) 88.dp else 110.dp
    val totalWidth = if (compactPlayers) 64.dp else 72.dp
    val headerFont = if (compactPlayers) 12.sp else 13.sp
    val rowNameFont = if (compactPlayers) 15.sp else 17.sp
    val cellFont = if (compactPlayers) 18.sp else 20.sp
    val cellFontPlaying = if (compactPlayers) 20.sp else 24.sp
    val totalFont = if (compactPlayers) 20.sp else 22.sp
    val rowVPadding = if (compactPlayers) 4.dp else 8.dp
    val rowPadding = if (compactPlayers) 8.dp else 12.dp

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.Stone.copy(alpha = 0.42f))
            .border(1.dp, DppColors.Amber.copy(alpha = 0.32f), RoundedCornerShape(16.dp))
            .padding(rowPadding),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(cellPadding),
        ) {
            Text(
                text = strings.playerCol,
                modifier = Modifier.width(nameWidth),
                color = DppColors.Amber,
                fontSize = headerFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // The header has three fixed round columns; each body row draws one weighted cell per
            // entry in the player's scores.
            listOf(1, 2, 3).forEach { round ->
                Text(
                    text = strings.roundN(round),
                    modifier = Modifier.weight(1f),
                    color = DppColors.Amber,
                    fontSize = headerFont,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = strings.total,
                modifier = Modifier.width(totalWidth),
                color = DppColors.Amber,
                fontSize = headerFont,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(2.dp))

        // The active row is highlighted only while a round is running, so between rounds and after
        // the match no row stands out.
        session.players.forEachIndexed { playerIndex, player ->
            val isActiveRow =
                roundActive &&
                    !session.matchFinished &&
                    playerIndex == session.currentPlayerIndex
            // Each player row has weight 1, so the rows share the table's height equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(vertical = 2.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isActiveRow) {
                            DppColors.Orange.copy(alpha = 0.22f)
                        } else {
                            DppColors.Stone.copy(alpha = 0.45f)
                        }
                    )
                    .then(
                        if (isActiveRow) {
                            Modifier.border(1.5.dp, DppColors.Amber, RoundedCornerShape(12.dp))
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 6.dp, vertical = rowVPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(cellPadding),
            ) {
                Text(
                    text = player.name,
                    modifier = Modifier.width(nameWidth),
                    color = if (isActiveRow) DppColors.Amber else DppColors.Cream,
                    fontSize = rowNameFont,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                player.scores.forEachIndexed { roundIndex, score ->
                    val playing = isPlayingCell(session, playerIndex, roundIndex, roundActive)
                    val settled = roundSettled(session, playerIndex, roundIndex)
                    // Cell state precedence: playing first, then settled, else unplayed. A cell
                    // for a round not yet reached shows a dash even though its score value exists.
                    val cellText = when {
                        playing -> "…"
                        settled -> score.toString()
                        else -> "—"
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                when {
                                    // The fill, colour and font weight all follow the same
                                    // three-way cell state as the text.
                                    playing -> DppColors.Amber.copy(alpha = 0.2f)
                                    settled -> DppColors.StoneSoft
                                    else -> Color.Transparent
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = cellText,
                            color = when {
                                playing -> DppColors.Amber
                                settled -> DppColors.Cream
                                else -> DppColors.CreamMuted.copy(alpha = 0.4f)
                            },
                            fontSize = when {
                                playing -> cellFontPlaying
                                else -> cellFont
                            },
                            fontWeight = if (playing || settled) FontWeight.Black else FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Total column with a fixed width; it shows the player's totalScore as given by
                // the session, not a sum computed here.
                Box(
                    modifier = Modifier
                        .width(totalWidth)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(DppColors.MatchIndigo.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = player.totalScore.toString(),
                        color = DppColors.Cream,
                        fontSize = totalFont,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}
