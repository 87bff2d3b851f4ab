package com.brivivik.dpp.ui.components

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
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.brivivik.dpp.R
import com.brivivik.dpp.ui.theme.DppColors

/**
 * The full-screen frame every game screen draws in: the dark stone gradient with a soft orange
 * and amber glow. [landscape] lays the gradient across the width instead of down the height,
 * [showBackdrop] puts the splash picture, dimmed, behind the content and [showParticles] lets
 * embers drift up the screen. The content is a Box filling the screen, so children can align.
 */
@Composable
fun DppScreen(
    landscape: Boolean = false,
    showParticles: Boolean = false,
    showBackdrop: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val gradient = if (landscape) {
        Brush.horizontalGradient(colors = listOf(DppColors.Stone, DppColors.StoneSoft, DppColors.Stone))
    } else {
        DppColors.screenGradient
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
    ) {
        if (showBackdrop) {
            Image(
                painter = painterResource(R.drawable.splash_bg),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.28f },
                contentScale = ContentScale.Crop,
            )
        }
        // The same two glows as the splash screen, held still: orange at the top right, amber at
        // the bottom left.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(DppColors.Orange.copy(alpha = 0.12f), Color.Transparent),
                    center = Offset(w * 0.82f, h * 0.12f),
                    radius = w * 0.45f,
                ),
                radius = w * 0.45f,
                center = Offset(w * 0.82f, h * 0.12f),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(DppColors.Amber.copy(alpha = 0.08f), Color.Transparent),
                    center = Offset(w * 0.15f, h * 0.88f),
                    radius = w * 0.38f,
                ),
                radius = w * 0.38f,
                center = Offset(w * 0.15f, h * 0.88f),
            )
        }
        if (showParticles) {
            DppEmberParticles()
        }
        content()
    }
}

private const val EMBER_COUNT = 18

/**
 * Small embers rising from the bottom edge and fading near the top. Each ember has its own fixed
 * column, speed and phase, so the pattern never lines up.
 */
@Composable
private fun DppEmberParticles() {
    val transition = rememberInfiniteTransition(label = "embers")
    val time by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart),
        label = "emberTime",
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        for (i in 0 until EMBER_COUNT) {
            val column = ((i * 37) % 100) / 100f
            val speed = 1 + i % 3
            val phase = ((i * 53) % 100) / 100f
            val rise = (time * speed + phase) % 1f
            val sway = ((i % 5) - 2) * 0.006f * w * rise
            val center = Offset(w * column + sway, h * (1f - rise))
            val color = if (i % 2 == 0) DppColors.Orange else DppColors.Amber
            drawCircle(
                color = color.copy(alpha = 0.45f * (1f - rise)),
                radius = 2f + (i % 4),
                center = center,
            )
        }
    }
}
