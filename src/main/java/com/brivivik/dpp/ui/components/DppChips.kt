package com.brivivik.dpp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.theme.DppColors

private val PillShape = RoundedCornerShape(999.dp)

/**
 * The pill all chips share. A disabled chip takes no taps and its text drops to 40% alpha.
 */
@Composable
private fun DppChip(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    fill: Brush,
    rim: Color,
    textColor: Color,
    fontSize: TextUnit,
) {
    Text(
        text = text,
        modifier = Modifier
            .clip(PillShape)
            .background(fill)
            .border(width = 1.dp, color = rim, shape = PillShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = textColor.copy(alpha = if (enabled) 1f else 0.4f),
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

/** A quiet see-through chip for navigation such as "back home". */
@Composable
fun DppGhostChip(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    DppChip(
        text = text,
        onClick = onClick,
        enabled = enabled,
        fill = SolidColor(DppColors.Stone.copy(alpha = 0.55f)),
        rim = DppColors.CreamMuted.copy(alpha = 0.35f),
        textColor = DppColors.Cream,
        fontSize = 13.sp,
    )
}

/** An amber-rimmed chip that opens a how-to-play page. */
@Composable
fun DppHowtoChip(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    DppChip(
        text = text,
        onClick = onClick,
        enabled = enabled,
        fill = SolidColor(DppColors.Amber.copy(alpha = 0.14f)),
        rim = DppColors.Amber.copy(alpha = 0.6f),
        textColor = DppColors.Amber,
        fontSize = 13.sp,
    )
}

/** The solid orange chip of a screen's main action, e.g. ending a round. */
@Composable
fun DppActionChip(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    DppChip(
        text = text,
        onClick = onClick,
        enabled = enabled,
        fill = Brush.horizontalGradient(
            listOf(DppColors.Orange.copy(alpha = if (enabled) 1f else 0.4f), DppColors.Ember.copy(alpha = if (enabled) 1f else 0.4f)),
        ),
        rim = DppColors.Amber.copy(alpha = 0.7f),
        textColor = DppColors.Cream,
        fontSize = 15.sp,
    )
}

/**
 * The bar at the top of a how-to or preview page: a ghost chip labelled [closeLabel] that calls
 * [onClick], and the [hint] (e.g. "tap anywhere to close") at the right.
 */
@Composable
fun DppTopBar(
    closeLabel: String,
    onClick: () -> Unit,
    hint: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DppGhostChip(text = closeLabel, onClick = onClick)
        Spacer(Modifier.weight(1f))
        Text(
            text = hint,
            color = DppColors.CreamMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        )
    }
}
