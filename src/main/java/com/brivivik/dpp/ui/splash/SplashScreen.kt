/*
 * Shows a timed splash screen: a cropped background image sits under a darkening scrim, with two
 * pulsing glow spots, a ball sweeping across, and a brand block and bottom bar that fade in. One
 * LaunchedEffect plays four Animatables in a fixed order and then calls onFinished. The Canvas,
 * graphicsLayer and tagline colour read those values, so each frame follows the animations. The
 * glow pulse runs on its own infinite transition and never ends.
 */
package com.brivivik.dpp.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.R
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import com.brivivik.dpp.ui.theme.DppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onFinished is called once, after the whole timeline below. It defaults to a no-op so the screen
 * can render alone, as the preview does.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit = {}) {
    val strings = dppStrings()
    // The four Animatables are remembered so recomposition keeps their progress. Each one runs
    // once, from its start value to 1.
    val brandAlpha = remember { Animatable(0f) }
    val brandScale = remember { Animatable(0.92f) }
    val ballProgress = remember { Animatable(0f) }
    val taglineAlpha = remember { Animatable(0f) }
    val transition = rememberInfiniteTransition(label = "glow")
    // Swings between 0.35 and 0.7 over 2200 ms, then reverses. The glow alphas below scale with
    // it, so the orange spot ranges from about 0.077 to 0.154 alpha.
    val glow by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glowPulse",
    )

    // Keyed on Unit, so it runs once per entry into composition. Timeline: brand fade (900 ms) and
    // scale (1100 ms) start at 0; the ball starts at 280 ms and ends at 1680 ms. The tagline
    // starts at 730 ms and is awaited, ending at 1430 ms. onFinished fires at 3630 ms, after every
    // launched child has already finished.
    LaunchedEffect(Unit) {
        launch { brandAlpha.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
        launch { brandScale.animateTo(1f, tween(1100, easing = FastOutSlowInEasing)) }
        delay(280)
        launch { ballProgress.animateTo(1f, tween(1400, easing = FastOutSlowInEasing)) }
        delay(450)
        taglineAlpha.animateTo(1f, tween(700, easing = LinearEasing))
        delay(2200)
        onFinished()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.splash_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The stone tint is darker at the top (0.55) and bottom (0.78) and clear in the middle, so
        // the image shows through behind the centred text.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            DppColors.stone.copy(alpha = 0.55f),
                            Color.Transparent,
                            DppColors.stone.copy(alpha = 0.78f),
                        ),
                    ),
                ),
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(DppColors.orange.copy(alpha = glow * 0.22f), Color.Transparent),
                    center = Offset(w * 0.78f, h * 0.18f),
                    radius = w * 0.42f,
                ),
                radius = w * 0.42f,
                center = Offset(w * 0.78f, h * 0.18f),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(DppColors.amber.copy(alpha = glow * 0.16f), Color.Transparent),
                    center = Offset(w * 0.18f, h * 0.82f),
                    radius = w * 0.35f,
                ),
                radius = w * 0.35f,
                center = Offset(w * 0.18f, h * 0.82f),
            )

            // Reading the value inside the draw block only redraws the Canvas as the ball moves.
            // The check skips drawing before the ball animation starts.
            val progress = ballProgress.value
            if (progress > 0f) {
                // At progress 0 the ball sits at x = -0.08w, y = 0.62h, just off the left edge. At
                // progress 1 it reaches x = 1.12w, y = 0.44h, so it exits right while rising 18%
                // of the height.
                val bx = w * (-0.08f + 1.2f * progress)
                val by = h * (0.62f - 0.18f * progress)
                // A faint trail trails 42 px behind and 8 px below the ball, and fades in with
                // progress. The radii and offsets here are raw pixels, not dp.
                drawCircle(DppColors.cream.copy(alpha = 0.15f * progress), radius = 28f, center = Offset(bx - 42f, by + 8f))
                // The gradient radius (18) is larger than the drawn radius (14), so the edge stops
                // partway between cream and amber.
                drawCircle(
                    brush = Brush.radialGradient(listOf(DppColors.cream, DppColors.amber), center = Offset(bx, by), radius = 18f),
                    radius = 14f,
                    center = Offset(bx, by),
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    alpha = brandAlpha.value
                    scaleX = brandScale.value
                    scaleY = brandScale.value
                }
                .padding(horizontal = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = strings.brandEyebrow,
                style = MaterialTheme.typography.labelLarge,
                color = DppColors.amber.copy(alpha = 0.95f),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = strings.brandTitle,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayLarge.copy(
                    brush = Brush.linearGradient(listOf(DppColors.cream, DppColors.amber, DppColors.orange)),
                    fontSize = 58.sp,
                    letterSpacing = (-1.5).sp,
                ),
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = strings.splashBooting,
                style = MaterialTheme.typography.bodyLarge,
                color = DppColors.creamMuted.copy(alpha = taglineAlpha.value),
                textAlign = TextAlign.Center,
            )
        }

        // A 120×3 dp accent bar near the bottom. It shares the tagline's alpha, so both fade in
        // together.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 36.dp)
                .graphicsLayer { alpha = taglineAlpha.value }
                .size(width = 120.dp, height = 3.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, DppColors.orange, DppColors.amber, Color.Transparent),
                    ),
                ),
        )
    }
}

@Preview
@Composable
private fun SplashPreview() {
    // Wrapped in DppTheme so MaterialTheme.typography resolves to the app theme in the preview.
    DppTheme { SplashScreen() }
}
