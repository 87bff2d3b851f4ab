/*
 * Shows scored lanes as a row of numbered balls, makes repeated or consecutive lanes flash or
 * pulse, and flies a large ball into the row's empty end slot. detectDockCheer picks one cheer
 * kind and the ball indices it applies to. ScoredLaneDock draws plain or animated glyphs from that
 * result and reports its trailing empty slot's coordinates through onDockPositioned.
 * ScoredLaneBallFlyLayer can take those coordinates as targetPos. For each request id it fades a
 * ball in, holds it, flies and shrinks it toward the target, then calls onSettled with the lane.
 */
package com.brivivik.dpp.ui.components

import androidx.compose.animation.core.Animatable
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
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.delay

/**
 * Finds the dock positions to cheer: a lane scored four or more times, or a run of four or more
 * consecutive lanes, pulses; three of either flashes. Pulse wins over flash.
 */
internal fun detectDockCheer(lanes: List<Int>): DockCheerState {
    // Fewer than three lanes can form neither a group nor a run of three, so nothing cheers.
    if (lanes.size < 3) return DockCheerState(DockCheerKind.None, emptySet())

    val pulseIndices = mutableSetOf<Int>()
    val flashIndices = mutableSetOf<Int>()

    // Groups indices by lane value, so equal lanes need not be adjacent: [2,5,2,2] gives lane 2 at
    // indices 0, 2 and 3, which flash.
    lanes
        .mapIndexed { index, lane -> index to lane }
        .groupBy { (_, lane) -> lane }
        .forEach { (_, entries) ->
            val indices = entries.map { (index, _) -> index }
            when {
                indices.size >= 4 -> pulseIndices.addAll(indices)
                indices.size >= 3 -> flashIndices.addAll(indices)
            }
        }

    // Splits the list into maximal runs; start = end + 1 puts every index in exactly one run and
    // keeps the loop moving forward.
    var start = 0
    while (start < lanes.size) {
        var end = start
        // Only steps of exactly +1 extend a run, so [4,3,2] is three runs of one while [1,2,3,4]
        // is one run that pulses.
        while (end + 1 < lanes.size && lanes[end + 1] == lanes[end] + 1) end++
        val run = end - start + 1
        val indices = (start..end).toSet()
        when {
            run >= 4 -> pulseIndices.addAll(indices)
            run >= 3 -> flashIndices.addAll(indices)
        }
        start = end + 1
    }

    // A single kind is returned, and any pulse discards all flash indices. For [1,1,1,1,3,4,5],
    // lane 1 pulses at 0..3 and the run 3,4,5 would flash at 4..6, but the result is Pulse
    // {0,1,2,3}.
    return when {
        pulseIndices.isNotEmpty() -> DockCheerState(DockCheerKind.Pulse, pulseIndices)
        flashIndices.isNotEmpty() -> DockCheerState(DockCheerKind.Flash, flashIndices)
        else -> DockCheerState(DockCheerKind.None, emptySet())
    }
}

@Composable
fun LaneBallGlyph(
    lane: Int,
    size: Dp,
    fontSize: Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(DppColors.amber, DppColors.orange, DppColors.ember),
                ),
                shape = CircleShape,
            )
            .border(2.dp, DppColors.cream.copy(alpha = 0.55f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Only the label is clamped: lane 0 reads "1" and lane 9 reads "5".
        Text(
            text = lane.coerceIn(1, 5).toString(),
            color = DppColors.stone,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
fun ScoredLaneDock(
    lanes: List<Int>,
    modifier: Modifier = Modifier,
    ballSize: Dp = 28.dp,
    fontSize: Float = 13f,
    onDockPositioned: (LayoutCoordinates) -> Unit = {},
) {
    // Recomputed only when lanes changes as a remember key, not on every recomposition.
    val cheer = remember(lanes) { detectDockCheer(lanes) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lanes.forEachIndexed { index, lane ->
            val kind = if (cheer.highlightIndices.contains(index)) cheer.kind else DockCheerKind.None
            if (kind == DockCheerKind.None) {
                LaneBallGlyph(lane, ballSize, fontSize)
            } else {
                CheeringLaneBall(
                    lane = lane,
                    size = ballSize,
                    fontSize = fontSize,
                    kind = kind,
                )
            }
        }
        // Empty slot where the next scored ball lands.
        Box(
            modifier = Modifier
                .size(ballSize)
                .onGloballyPositioned(onDockPositioned),
        )
    }
}

@Composable
private fun CheeringLaneBall(
    lane: Int,
    size: Dp,
    fontSize: Float,
    kind: DockCheerKind,
) {
    // Each cheering ball runs both infinite animations, and kind only chooses which value is
    // applied.
    val transition = rememberInfiniteTransition(label = "dockCheer")
    // Alpha goes from 1 to 0.28 in 280 ms and reverses, so one full blink lasts 560 ms.
    val flashAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(280, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "flashAlpha",
    )
    // Scale goes from 1 to 1.42 in 420 ms and back, so one full pulse lasts 840 ms.
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.42f,
        animationSpec = infiniteRepeatable(
            animation = tween(420, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )
    val alpha = when (kind) {
        DockCheerKind.Flash -> flashAlpha
        DockCheerKind.Pulse -> 1f
        DockCheerKind.None -> 1f
    }
    val scale = when (kind) {
        DockCheerKind.Pulse -> pulseScale
        DockCheerKind.Flash -> 1f
        DockCheerKind.None -> 1f
    }
    // graphicsLayer scales around the centre without changing layout size, so row spacing stays
    // fixed and a pulsing ball can overlap its neighbours.
    Box(
        modifier = Modifier.graphicsLayer {
            this.alpha = alpha
            scaleX = scale
            scaleY = scale
        },
    ) {
        LaneBallGlyph(lane = lane, size = size, fontSize = fontSize)
    }
}

@Composable
fun BoxScope.ScoredLaneBallFlyLayer(
    request: LaneBallFlyRequest?,
    sourcePos: LayoutCoordinates?,
    targetPos: LayoutCoordinates?,
    onSettled: (lane: Int) -> Unit,
) {
    if (request == null) return
    val density = LocalDensity.current
    val ballPx = with(density) { 168.dp.toPx() }

    // Without source coordinates nothing is drawn, because start and end are measured in
    // sourcePos's space.
    val root = sourcePos ?: return
    val start = Offset(
        x = root.size.width / 2f - ballPx / 2f,
        y = root.size.height / 2f - ballPx / 2f,
    )
    val end = if (targetPos != null) {
        // The root-position difference moves the target into source space. For delta (300, 800), a
        // 28 px slot and a 168 px ball, end is (300+14−84, 800+14−84) = (230, 730).
        val delta = targetPos.positionInRoot() - root.positionInRoot()
        Offset(
            x = delta.x + targetPos.size.width / 2f - ballPx / 2f,
            y = delta.y + targetPos.size.height / 2f - ballPx / 2f,
        )
    } else {
        // With no target, the ball ends 24 px from the left edge and 48 px above the bottom.
        Offset(24f, root.size.height - ballPx - 48f)
    }

    // Keyed on request.id, so each new request gets fresh animators that start at 0.
    val appearT = remember(request.id) { Animatable(0f) }
    val flyT = remember(request.id) { Animatable(0f) }

    // The sequence is a 180 ms fade-in, a 400 ms hold and a 520 ms flight. If request.id changes
    // before it finishes, the effect is cancelled and onSettled is not called for the old request.
    LaunchedEffect(request.id) {
        appearT.snapTo(0f)
        flyT.snapTo(0f)
        appearT.animateTo(1f, tween(180, easing = FastOutSlowInEasing))
        delay(400L)
        flyT.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
        onSettled(request.lane)
    }

    // At progress 1 the 168 dp ball draws at 168 × (1 − 0.8333) ≈ 28 dp, the same as
    // ScoredLaneDock's default ballSize.
    val progress = flyT.value
    // Shrinks linearly from full size toward about a sixth of it while flying.
    val scale = 1f - 0.8333333f * progress
    // The path is a straight line, and any easing comes only from flyT's tween.
    val x = start.x + (end.x - start.x) * progress
    val y = start.y + (end.y - start.y) * progress

    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .graphicsLayer {
                translationX = x
                translationY = y
                scaleX = scale
                scaleY = scale
                // Only appearT drives alpha, so the ball stays fully opaque during the flight.
                alpha = appearT.value
            },
    ) {
        LaneBallGlyph(
            lane = request.lane,
            size = 168.dp,
            fontSize = 72f,
        )
    }
}
