/*
 * Draws the in-match rules page: a top bar, a heading block and a glass panel that lays out the
 * localized score examples two to a row, each as a score beside a short rule label. Tapping
 * anywhere on the page calls onClose with no ripple, while the top bar calls onBack. Because
 * onClose defaults to onBack, both paths close the same way unless a caller passes them
 * separately. Each example title goes through scoreExampleLabel before ScoreCell draws it.
 */
package com.brivivik.dpp.ui.match

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
 * 局内说明；「点击空白处关闭」。
 */
@Composable
fun MatchHowtoScreen(
    onBack: () -> Unit,
    onClose: () -> Unit = onBack,
    closeLabel: String? = null,
) {
    val s = dppStrings()
    // Pairs the examples into rows, so 5 examples give rows of sizes 2, 2 and 1. An empty list
    // gives no rows, and the panel then shows only its heading.
    val scoreRows = s.scoreExamples.chunked(2)
    DppScreen {
        // The click covers the whole page. indication = null removes the press feedback, and the
        // remembered interaction source keeps the same instance across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onClose,
                ),
        ) {
            // A null closeLabel falls back to the localized close text. This bar calls onBack, not
            // onClose.
            DppTopBar(
                closeLabel = closeLabel ?: s.close,
                onClick = onBack,
                hint = s.tapToClose,
            )
            // weight(1f) gives this column all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 4.dp),
            ) {
                DppSplashEyebrow(s.gameRules)
                Spacer(Modifier.height(4.dp))
                DppSplashTitle(
                    text = s.matchHowtoLead,
                    fontSize = 34.sp,
                )
                Text(
                    text = s.matchHowtoSub,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                    fontSize = 20.sp,
                    color = DppColors.Cream,
                    fontWeight = FontWeight.Bold,
                )

                // Takes the height left after the eyebrow, title and subtitle, so the panel grows
                // or shrinks with the screen instead of scrolling.
                DppGlassPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    baseColor = DppColors.matchGlass,
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = s.scoringRules,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp,
                            color = DppColors.Amber,
                        )
                        // Each row has weight(1f), so the rows share the height left under the
                        // heading equally. With three rows, each gets a third.
                        scoreRows.forEach { row ->
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { ex ->
                                    ScoreCell(
                                        score = ex.score,
                                        rule = scoreExampleLabel(ex.title),
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight(),
                                    )
                                }
                                // A lone last example would otherwise take the full row width. The
                                // spacer fills the empty half, so the cell lines up with the left
                                // column above it.
                                if (row.size == 1) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the part after the first full-width colon, trimmed, if that part is non-empty. Otherwise
 * it tries the ASCII colon, and if that also yields nothing it returns the whole title. For
 * example, "A：B" gives "B", "A: B" gives "B", and "A" or "A:" come back unchanged.
 */
private fun scoreExampleLabel(title: String): String {
    val zh = title.substringAfter('：', "")
    if (zh.isNotEmpty()) return zh.trim()
    val en = title.substringAfter(':', "").trim()
    return en.ifEmpty { title }
}

@Composable
private fun ScoreCell(score: Int, rule: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gradient brush is set through TextStyle because it is not a direct parameter of
        // Text. The score is drawn at a large size and black weight next to its label.
        Text(
            text = score.toString(),
            style = TextStyle(
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                brush = DppColors.brandTitleGradient,
            ),
        )
        // One line with an ellipsis keeps a long label from wrapping inside its half-width cell,
        // so the rows stay even in height.
        Text(
            text = rule,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = DppColors.Cream,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
