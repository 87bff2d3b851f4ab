/*
 * Wraps content in MaterialTheme with a fixed dark colour scheme and four custom text styles built
 * from DppColors. The system light or dark setting is never checked, so this scheme always
 * applies.
 */
package com.brivivik.dpp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep darkColorScheme's default values.
 */
private val DppDarkColors = darkColorScheme(
    primary = DppColors.Orange,
    onPrimary = DppColors.Cream,
    secondary = DppColors.Amber,
    background = DppColors.Stone,
    onBackground = DppColors.Cream,
    surface = DppColors.StoneSoft,
    onSurface = DppColors.Cream
)

@Composable
fun DppTheme(content: @Composable () -> Unit) {
    // Copying the enclosing theme's typography keeps its other styles. Each of the four
    // replacements is a fresh TextStyle, so fields it leaves out, such as line height, fall back
    // to defaults instead of coming from the stock style.
    MaterialTheme(
        colorScheme = DppDarkColors,
        typography = MaterialTheme.typography.copy(
            displayLarge = TextStyle(
                color = DppColors.Cream,
                fontSize = 64.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-1).sp
            ),
            headlineMedium = TextStyle(
                color = DppColors.Cream,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            ),
            bodyLarge = TextStyle(
                color = DppColors.CreamMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            ),
            labelLarge = TextStyle(
                color = DppColors.Amber,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp
            )
        ),
        content = content
    )
}
