package com.brivivik.dpp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brivivik.dpp.ui.theme.DppColors

private val GlassShape = RoundedCornerShape(20.dp)

/**
 * A dark glass card: a translucent stone base, [baseColor] (e.g. DppColors.emberGlass) washed
 * over it, a faint cream rim and 16.dp of inner padding. With [onClick] the whole card is a
 * button; with null it takes no taps. The content is centred unless [contentAlignment] says
 * otherwise.
 */
@Composable
fun DppGlassPanel(
    modifier: Modifier = Modifier,
    baseColor: Brush? = null,
    contentAlignment: Alignment = Alignment.Center,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    var panel = modifier
        .clip(GlassShape)
        .background(DppColors.Stone.copy(alpha = 0.62f))
    if (baseColor != null) {
        panel = panel.background(baseColor)
    }
    panel = panel.border(1.dp, DppColors.Cream.copy(alpha = 0.16f), GlassShape)
    if (onClick != null) {
        panel = panel.clickable(role = Role.Button, onClick = onClick)
    }
    Box(
        modifier = panel.padding(16.dp),
        contentAlignment = contentAlignment,
        content = content,
    )
}
