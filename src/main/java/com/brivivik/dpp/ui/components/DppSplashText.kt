package com.brivivik.dpp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.theme.DppColors

/**
 * A title in the splash screen's look: heavy type filled with the brand gradient (cream, amber,
 * orange). The line height follows [fontSize], so large countdown digits are not clipped.
 */
@Composable
fun DppSplashTitle(
    text: String,
    fontSize: TextUnit = 40.sp,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        textAlign = textAlign,
        style = MaterialTheme.typography.displayLarge.copy(
            brush = DppColors.brandTitleGradient,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            lineHeight = fontSize * 1.15f,
            letterSpacing = (-0.5).sp,
        ),
    )
}

/** The muted line under a title, like the splash screen's tagline. */
@Composable
fun DppSplashSubtitle(text: String) {
    Text(
        text = text,
        color = DppColors.CreamMuted,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The small spaced amber label above a title, like the splash screen's brand eyebrow. */
@Composable
fun DppSplashEyebrow(text: String) {
    Text(
        text = text,
        color = DppColors.Amber.copy(alpha = 0.95f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 3.sp,
    )
}

/** A page's heading block: eyebrow, gradient title of [titleSize], then the muted subtitle. */
@Composable
fun DppPageHeader(
    eyebrow: String,
    title: String,
    subtitle: String,
    titleSize: TextUnit,
) {
    Column {
        DppSplashEyebrow(eyebrow)
        Spacer(Modifier.height(4.dp))
        DppSplashTitle(text = title, fontSize = titleSize)
        Spacer(Modifier.height(4.dp))
        DppSplashSubtitle(subtitle)
    }
}

/** A 3.dp line in the accent gradient that fades out at both ends. */
@Composable
fun DppAccentLine(width: Dp) {
    Box(
        modifier = Modifier
            .size(width = width, height = 3.dp)
            .background(DppColors.accentLineGradient),
    )
}
