package com.brivivik.dpp.ui.prize

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.components.DppTopBar
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

/**
 * Prize "how to win" screen.
 *
 *  - "game rules" eyebrow, large lead title and a bold lead-in line,
 *  - side-by-side prize cards: the small prize ("4", only when [showSmallPrize])
 *    and the grand prize ("5"). Each card shows a row of balls, a giant centered
 *    digit, a label and a wrapped rule line;
 *  - tap anywhere → [onClose].
 */
@Composable
fun PrizeHowtoScreen(
    showSmallPrize: Boolean = false,
    onBack: () -> Unit,
    onClose: () -> Unit = onBack,
    title: String? = null,
) {
    val dppStrings = dppStrings()
    DppScreen {
        // Remembered so the same interaction source is kept across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        // Because this column fills the screen, a tap anywhere not taken by a child's own click
        // handler closes the screen. A null indication means no ripple is drawn. onClose defaults
        // to onBack, so a tap acts like back unless the caller passes its own handler.
        Column(
            Modifier.fillMaxSize()
                .clickable(interactionSource, indication = null, onClick = onClose), // tap anywhere to close
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Without a title, the bar shows the "close" string.
            DppTopBar(closeLabel = title ?: dppStrings.close, onClick = onBack, hint = dppStrings.tapToClose)
            // weight(1f) gives this column all the height left below the top bar.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 28.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // ── "game rules" eyebrow + lead title ──
                DppSplashEyebrow(dppStrings.gameRules)
                Spacer(Modifier.height(4.dp))
                DppSplashTitle(dppStrings.prizeHowtoLead, fontSize = 34.sp)

                // ── bold lead-in line
                Text(
                    text = dppStrings.prizeHowtoSub,
                    color = DppColors.cream,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                )

                // ── the prize cards: small prize ("4") | grand prize ("5") ──
                // The small-prize card is shown only when showSmallPrize is set.
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // When the small prize is hidden, the grand card is the only weighted child
                    // and takes the full row width. When it is shown, the two cards split the
                    // width minus the 14.dp gap equally.
                    if (showSmallPrize) {
                        PrizeRuleCard(
                            number = 4,
                            title = dppStrings.smallPrize,
                            rule = dppStrings.smallPrizeRule,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // weight(1f) on the row plus fillMaxHeight here stretches the cards down to
                    // the bottom of the screen.
                    PrizeRuleCard(
                        number = 5,
                        title = dppStrings.grandPrize,
                        rule = dppStrings.grandPrizeRule,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * One big prize card on a glass panel, with a ball row above, a huge centered digit,
 * a label below, and a wrapped rule line.
 */
@Composable
private fun PrizeRuleCard(number: Int, title: String, rule: String, modifier: Modifier = Modifier) {
    // The centered content alignment keeps the column in the middle of a stretched card.
    DppGlassPanel(
        modifier = modifier,
        baseColor = DppColors.emberGlass,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Ball row above the giant digit (one ball per unit of number).
            HowtoBallRow(number, ballSize = 36.dp)
            Spacer(Modifier.height(10.dp))
            // Giant centered prize digit.
            DppSplashTitle(number.toString(), fontSize = 52.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            // Card label.
            Text(
                text = title,
                color = DppColors.cream,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(10.dp))
            // Wrapped rule line.
            Text(
                text = rule,
                color = DppColors.cream,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
            )
        }
    }
}

/** Row of `number` (clamped to 1..8) cream/amber/orange gradient balls. */
@Composable
private fun HowtoBallRow(number: Int, ballSize: Dp) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ball count is clamped: 0 or negative still draws one ball, and anything above 8
        // draws eight. With 36.dp balls and 8.dp gaps, the "5" row is 5×36 + 4×8 = 212.dp wide.
        repeat(number.coerceIn(1, 8)) {
            // The radial gradient runs from cream at the ball's center to orange at its edge.
            Box(
                Modifier.size(ballSize).clip(CircleShape)
                    .background(
                        Brush.radialGradient(listOf(DppColors.cream, DppColors.amber, DppColors.orange))
                    )
                    .border(1.5.dp, DppColors.cream.copy(alpha = 0.55f), CircleShape),
            )
        }
    }
}
