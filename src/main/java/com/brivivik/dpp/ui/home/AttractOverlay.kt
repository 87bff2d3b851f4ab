/*
 * Shows a full-screen idle overlay that cycles through rule slides and closes on any tap. The
 * slides come from PrizeDispenseConfig and the localized strings: one intro, five lane slides, one
 * all-lanes slide, and a small-prize slide only when that prize is enabled. AttractOverlay holds
 * slideIndex, which a timed loop advances. A second effect moves a drawn ball over the current
 * lane, AnimatedContent cross-fades the slide bodies, and LaneStrip and PageDots show the same
 * slide. The caption helpers choose each slide's prize text through a chain of fallbacks.
 */
package com.brivivik.dpp.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.components.DppAccentLine
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.i18n.DppStrings
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Returns the first non-blank text from this chain: configured attract label, then the vending
 * label (vending lanes only), then the default attract label, then the localized vending fallback,
 * then the device caption. Labels are trimmed, so a label of "  " counts as absent. getOrNull lets
 * short label lists fall through, but the last step indexes grandLaneDevices directly, so
 * laneIndex0 must be a valid index there.
 */
private fun prizeCaptionForLane(
    cfg: PrizeDispenseConfig,
    laneIndex0: Int,
    s: DppStrings,
): String {
    cfg.attractLaneLabels.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isLaneVending(laneIndex0)) {
        cfg.grandVendingLaneLabels.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    PrizeDispenseConfig.DEFAULT_ATTRACT_LANE_LABELS.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    if (cfg.isLaneVending(laneIndex0)) return s.attractVendingFallback
    return DppDeviceLabels.fullCaption(cfg.grandLaneDevices[laneIndex0])
}

/**
 * Uses the same fallback chain as the lane caption, but with single all-lanes labels and the
 * all-lanes vending check.
 */
private fun prizeCaptionForAllLanes(cfg: PrizeDispenseConfig, s: DppStrings): String {
    cfg.attractAllLabel.trim().takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isAllLanesVending()) {
        cfg.grandVendingAllLabel.trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    // Unlike the configured labels, the default is only checked for emptiness and is not trimmed,
    // so a whitespace-only default would be returned as it is.
    PrizeDispenseConfig.DEFAULT_ATTRACT_ALL_LABEL.takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isAllLanesVending()) return s.attractVendingFallback
    return DppDeviceLabels.fullCaption(cfg.grandAllLanesDevice)
}

/**
 * The small prize has no vending step: configured label, then the default, then the small-prize
 * device caption.
 */
private fun prizeCaptionForSmall(cfg: PrizeDispenseConfig): String {
    cfg.attractSmallLabel.trim().takeIf { it.isNotEmpty() }?.let { return it }
    PrizeDispenseConfig.DEFAULT_ATTRACT_SMALL_LABEL.takeIf { it.isNotEmpty() }?.let { return it }
    return DppDeviceLabels.fullCaption(cfg.smallPrizeDevice)
}

/**
 * Builds the slides in display order. The capacity of 8 is the largest possible count: intro, five
 * lanes, all lanes, small.
 */
private fun buildAttractSlides(
    cfg: PrizeDispenseConfig,
    s: DppStrings,
): List<AttractSlide> = buildList(8) {
    // The intro leaves winsLine and prizeLine empty because AttractSlideBody never reads them for
    // Intro.
    add(
        AttractSlide(
            kind = AttractSlideKind.Intro,
            ruleLine = s.attractFee,
            winsLine = "",
            prizeLine = "",
        ),
    )
    // There are always exactly five lane slides, numbered 0 to 4. The rule text gets the 1-based
    // number, so lane 0 reads as lane 1.
    for (lane in 0 until 5) {
        add(
            AttractSlide(
                kind = AttractSlideKind.Lane,
                laneIndex = lane,
                ruleLine = s.attractLaneFiveBalls(lane + 1),
                winsLine = s.attractWinsGrand,
                prizeLine = prizeCaptionForLane(cfg, lane, s),
            ),
        )
    }
    add(
        AttractSlide(
            kind = AttractSlideKind.AllLanes,
            ruleLine = s.attractAllLanesRule,
            winsLine = s.attractWinsGrand,
            prizeLine = prizeCaptionForAllLanes(cfg, s),
        ),
    )
    // Adding this slide only when enabled gives a list of 7 or 8 slides. That size drives the
    // timer's modulo and the number of page dots.
    if (cfg.smallPrizeEnabled) {
        add(
            AttractSlide(
                kind = AttractSlideKind.Small,
                ruleLine = s.attractSmallRule,
                winsLine = s.attractWinsSmall,
                prizeLine = prizeCaptionForSmall(cfg),
            ),
        )
    }
}

@Composable
fun AttractOverlay(
    dispenseConfig: PrizeDispenseConfig,
    onDismiss: () -> Unit,
) {
    val s = dppStrings()
    // Keyed on both the config and the strings, so a config or language change rebuilds the
    // slides. The new list restarts the timing effect keyed on slides.
    val slides = remember(dispenseConfig, s) { buildAttractSlides(dispenseConfig, s) }
    var slideIndex by remember { mutableIntStateOf(0) }
    // Clamps the index for the frame where the list has shrunk but the effect has not yet reset
    // it. Example: index 7 with a new 7-slide list shows index 6.
    val slide = slides[slideIndex.coerceIn(0, slides.lastIndex)]
    val infinite = rememberInfiniteTransition(label = "attract")
    // Scales between 0.97 and 1.03 over 1100 ms and then back, so one full breath lasts 2200 ms.
    // AttractSlideBody uses this value as its scale.
    val pulse by infinite.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    // Cycles through the slides; the intro slide is shown for a shorter time.
    LaunchedEffect(slides) {
        // Starts again from the intro each time the slide list changes.
        slideIndex = 0
        while (isActive) {
            // With 8 slides, one full loop takes 3200 + 7 × 4800 = 36800 ms.
            val pause = if (slides[slideIndex].kind == AttractSlideKind.Intro) 3200L else 4800L
            delay(pause)
            // The modulo wraps the last slide back to the intro.
            slideIndex = (slideIndex + 1) % slides.size
        }
    }

    // Ball position as a fraction of the canvas size; it moves over the highlighted lane.
    val ballX = remember { Animatable(0.5f) }
    val ballY = remember { Animatable(0.28f) }
    // slideIndex is part of the key, so the effect runs again on every advance, even when kind and
    // lane stay the same. A key change cancels any animation still running, and the next one
    // starts from the ball's current position.
    LaunchedEffect(slideIndex, slide.kind, slide.laneIndex) {
        val targetX = when (slide.kind) {
            AttractSlideKind.Lane -> {
                val lane = slide.laneIndex ?: 0
                // Spreads the lanes evenly from 0.14 to 0.86, a step of 0.18: lane 0 gives 0.14,
                // lane 2 gives 0.5, lane 4 gives 0.86.
                0.14f + (lane / 4f) * 0.72f
            }
            AttractSlideKind.AllLanes, AttractSlideKind.Small, AttractSlideKind.Intro -> 0.5f
        }
        // The ball sits high on the intro and drops to 0.58 over the lane area on every other
        // slide.
        val targetY = if (slide.kind == AttractSlideKind.Intro) 0.30f else 0.58f
        // animateTo suspends, so the ball finishes moving sideways before it moves vertically.
        ballX.animateTo(targetX, tween(900, easing = FastOutSlowInEasing))
        ballY.animateTo(targetY, tween(900, easing = FastOutSlowInEasing))
    }

    DppScreen {
        // A null indication means a tap shows no ripple. A tap anywhere in the box calls
        // onDismiss.
        val overlayTap = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = overlayTap,
                    indication = null,
                    onClick = onDismiss,
                ),
        ) {
        // Drawn before the Column, so the text paints on top of the ball. The radii and offsets
        // are raw pixels, not dp, so the ball looks smaller on denser screens.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val cx = w * ballX.value
            val cy = h * ballY.value
            // A faint cream disc, 28 px left of the ball and 10 px below it.
            drawCircle(
                color = DppColors.cream.copy(alpha = 0.14f),
                radius = 36f,
                center = Offset(cx - 28f, cy + 10f),
            )
            // The gradient reaches full amber at 22 px, but the disc stops at 18 px, so the edge
            // is never fully amber.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(DppColors.cream, DppColors.amber),
                    center = Offset(cx, cy),
                    radius = 22f,
                ),
                radius = 18f,
                center = Offset(cx, cy),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 36.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DppSplashEyebrow(s.brandEyebrow)
            Spacer(Modifier.height(6.dp))
            Text(
                text = s.attractHowToTitle,
                color = DppColors.amber,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(10.dp))
            DppAccentLine(width = 120.dp)
            Spacer(Modifier.height(14.dp))

            // weight(1f) gives the slide body all the leftover height, which keeps the lane strip,
            // dots and tap hint at the bottom. The content lambda reads its own index because a
            // slide that is fading out keeps its old index.
            AnimatedContent(
                targetState = slideIndex,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    fadeIn(tween(350)) togetherWith fadeOut(tween(280))
                },
                label = "attractSlide",
            ) { index ->
                val current = slides[index.coerceIn(0, slides.lastIndex)]
                // The intro subtitle is the same fee text that buildAttractSlides puts in the
                // intro's ruleLine.
                AttractSlideBody(
                    slide = current,
                    pulse = pulse,
                    title = s.brandTitle,
                    subtitle = s.attractFee,
                )
            }

            // Reads the current slide directly, not the animated content, so the highlight
            // switches at once. laneIndex is null on non-lane slides, and allLanes lights all five
            // tiles.
            LaneStrip(laneIndex = slide.laneIndex, allLanes = slide.kind == AttractSlideKind.AllLanes)

            Spacer(Modifier.height(12.dp))
            PageDots(count = slides.size, selected = slideIndex)
            Spacer(Modifier.height(10.dp))
            Text(
                text = s.attractTap,
                color = DppColors.creamMuted,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        }
    }
}

@Composable
private fun AttractSlideBody(
    slide: AttractSlide,
    pulse: Float,
    title: String,
    subtitle: String,
) {
    // The graphicsLayer scale changes only how the column is drawn, not its layout, so the pulse
    // never moves the lane strip or dots.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = pulse
                scaleY = pulse
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Intro shows the brand title and subtitle. Every other kind uses the same layout: rule,
        // arrow, wins line, then the prize caption in a framed box.
        when (slide.kind) {
            AttractSlideKind.Intro -> {
                DppSplashTitle(text = title, fontSize = 46.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                DppSplashSubtitle(text = subtitle)
            }
            else -> {
                Text(
                    text = slide.ruleLine,
                    color = DppColors.cream,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "↓",
                    color = DppColors.amber,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = slide.winsLine,
                    color = DppColors.creamMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(DppColors.stoneSoft.copy(alpha = 0.92f))
                        .border(1.dp, DppColors.amber.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 28.dp, vertical = 16.dp),
                ) {
                    Text(
                        text = slide.prizeLine,
                        color = DppColors.amber,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun LaneStrip(laneIndex: Int?, allLanes: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Always draws five tiles, matching the five lane slides. idx is 0-based and the label is
        // 1-based.
        repeat(5) { idx ->
            val active = allLanes || laneIndex == idx
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (active) DppColors.orange.copy(alpha = 0.85f)
                        else DppColors.stone.copy(alpha = 0.55f),
                    )
                    .border(
                        if (active) 2.dp else 1.dp,
                        if (active) DppColors.amber else DppColors.creamMuted.copy(alpha = 0.35f),
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "${idx + 1}",
                    color = if (active) DppColors.stone else DppColors.creamMuted,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun PageDots(count: Int, selected: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The selected dot is drawn larger (9 dp instead of 7 dp) and in amber. If selected is
        // outside 0 until count, no dot stands out.
        repeat(count) { i ->
            Box(
                modifier = Modifier
                    .size(if (i == selected) 9.dp else 7.dp)
                    .clip(CircleShape)
                    .background(
                        if (i == selected) DppColors.amber
                        else DppColors.creamMuted.copy(alpha = 0.35f),
                    ),
            )
        }
    }
}
