/*
 * Shows which prize each of six gift rods pays out, as a step before play continues.
 * PrizeMapPreviewScreen builds six cell records through buildPrizeMapCells. That function picks
 * each caption with prizeCaptionForLane or prizeCaptionForAllLanes and pairs it with a five-column
 * ball count from laneFull or allLanesOne. The screen lays the cells out in two rows of three,
 * each drawn by PrizeMapCell, which draws its counts as a five by five ball grid with
 * MiniBallTray. A tap on the screen area calls onContinue.
 */
package com.brivivik.dpp.ui.prize

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.components.DppTopBar
import com.brivivik.dpp.ui.i18n.DppStrings
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors

@Composable
fun PrizeMapPreviewScreen(
    config: PrizeDispenseConfig,
    onBack: () -> Unit,
    onContinue: () -> Unit
) {
    val strings = dppStrings()
    // Keyed on both config and strings, so captions are rebuilt when the dispense setup or the
    // language changes, and are reused on other recompositions.
    val cells = remember(config, strings) { buildPrizeMapCells(config, strings) }
    DppScreen {
        // A dedicated interaction source with a null indication below means tapping the
        // full-screen area shows no ripple.
        val tapInteraction = remember { MutableInteractionSource() }
        // The outer column is clickable over its whole size, so a tap outside other clickable
        // children advances through onContinue.
        Column(
            Modifier
                .fillMaxSize()
                .clickable(interactionSource = tapInteraction, indication = null, onClick = onContinue)
        ) {
            DppTopBar(strings.backHome, onBack, strings.tapContinue)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 4.dp)
            ) {
                DppSplashEyebrow(strings.gameRules)
                Spacer(Modifier.height(2.dp))
                DppSplashTitle(strings.prizeMapLead, fontSize = 30.sp)
                Text(
                    strings.prizeMapSub,
                    color = DppColors.creamMuted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
                )

                // This grid takes all height left after the header texts. Its two rows each have
                // weight 1, so they split that height evenly, with 10dp between them.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The first three cells are rods 1 to 3. The split at index 3 relies on
                        // buildPrizeMapCells returning them in rod order.
                        cells.take(3).forEach { cell ->
                            PrizeMapCell(cell, Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                    Row(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Everything after index 3 (rods 4, 5 and the all-lanes rod 6) goes in the
                        // second row. Each cell has weight 1, so the three cells share the width
                        // equally.
                        cells.drop(3).forEach { cell ->
                            PrizeMapCell(cell, Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }

                // The amber hint appears only when the small prize is enabled. Otherwise an 8dp
                // spacer keeps some bottom margin under the grid.
                if (config.smallPrizeEnabled) {
                    Text(
                        strings.prizeMapSmallHint,
                        color = DppColors.amber,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 4.dp)
                    )
                } else {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Resolves a lane caption by precedence, where the first trimmed, non-empty text wins. The order
 * is the configured attract label, then the grand vending label (vending lanes only), then the
 * built-in default for that index, then the vending fallback string, then the caption of the
 * lane's configured device.
 */
private fun prizeCaptionForLane(cfg: PrizeDispenseConfig, laneIndex0: Int, s: DppStrings): String {
    cfg.attractLaneLabels.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    // Vending labels are read only for a vending lane. A non-vending lane with a blank attract
    // label falls straight through to the built-in default.
    if (cfg.isLaneVending(laneIndex0)) {
        cfg.grandVendingLaneLabels.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    PrizeDispenseConfig.DEFAULT_ATTRACT_LANE_LABELS.getOrNull(laneIndex0)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isLaneVending(laneIndex0)) return s.attractVendingFallback
    // Reached only when every text label is blank and the lane is not vending, so the caption
    // comes from the device assigned to this lane index.
    return DppDeviceLabels.fullCaption(cfg.grandLaneDevices[laneIndex0])
}

/**
 * Same precedence chain as prizeCaptionForLane, but for the single all-lanes rod, using the
 * all-lanes labels, the all-lanes vending check and the all-lanes device.
 */
private fun prizeCaptionForAllLanes(cfg: PrizeDispenseConfig, s: DppStrings): String {
    cfg.attractAllLabel.trim().takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isAllLanesVending()) {
        cfg.grandVendingAllLabel.trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    // The default label is returned whenever neither configured label applies.
    PrizeDispenseConfig.DEFAULT_ATTRACT_ALL_LABEL.takeIf { it.isNotEmpty() }?.let { return it }
    if (cfg.isAllLanesVending()) return s.attractVendingFallback
    return DppDeviceLabels.fullCaption(cfg.grandAllLanesDevice)
}

/**
 * Marks one lane as full. For example, laneFull(2) gives [0, 0, 5, 0, 0], which lights all five
 * balls in the middle column only.
 */
private fun laneFull(i: Int): IntArray =
    IntArray(5) { if (it == i) 5 else 0 }

/**
 * Gives [1, 1, 1, 1, 1], one ball in each of the five columns, to show the rule that spans all
 * lanes.
 */
private fun allLanesOne(): IntArray =
    IntArray(5) { 1 }

/**
 * Rods 1 to 5 map to lane indices 0 to 4, and rod 6 is the all-lanes prize. The list order is what
 * the screen's take(3) and drop(3) split on.
 */
private fun buildPrizeMapCells(cfg: PrizeDispenseConfig, s: DppStrings): List<PrizeMapCellData> = listOf(
    PrizeMapCellData(
        rodNumber = 1,
        prizeLabel = prizeCaptionForLane(cfg, 0, s),
        ruleLabel = s.prizeMapLaneRule(1),
        trayCounts = laneFull(0)
    ),
    PrizeMapCellData(
        rodNumber = 2,
        prizeLabel = prizeCaptionForLane(cfg, 1, s),
        ruleLabel = s.prizeMapLaneRule(2),
        trayCounts = laneFull(1)
    ),
    PrizeMapCellData(
        rodNumber = 3,
        prizeLabel = prizeCaptionForLane(cfg, 2, s),
        ruleLabel = s.prizeMapLaneRule(3),
        trayCounts = laneFull(2)
    ),
    PrizeMapCellData(
        rodNumber = 4,
        prizeLabel = prizeCaptionForLane(cfg, 3, s),
        ruleLabel = s.prizeMapLaneRule(4),
        trayCounts = laneFull(3)
    ),
    PrizeMapCellData(
        rodNumber = 5,
        prizeLabel = prizeCaptionForLane(cfg, 4, s),
        ruleLabel = s.prizeMapLaneRule(5),
        trayCounts = laneFull(4)
    ),
    PrizeMapCellData(
        rodNumber = 6,
        prizeLabel = prizeCaptionForAllLanes(cfg, s),
        ruleLabel = s.prizeMapAllRule,
        trayCounts = allLanesOne()
    )
)

/**
 * Draws one rod card: a rod heading, a ball tray that fills the space left over, a one-line rule
 * text and a prize caption of up to two lines.
 */
@Composable
private fun PrizeMapCell(data: PrizeMapCellData, modifier: Modifier = Modifier) {
    val s = dppStrings()
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.28f))
            .border(1.5.dp, DppColors.amber.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            s.giftRodShort(data.rodNumber),
            color = DppColors.amber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        // The weighted box takes the card height left after the three texts, so the tray shrinks
        // first when the card is short.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The aspect ratio matches the height constraint first, so the tray is a square as
            // tall as the box allows, limited to 98% of the card width.
            MiniBallTray(
                data.trayCounts,
                Modifier
                    .fillMaxWidth(0.98f)
                    .fillMaxHeight()
                    .aspectRatio(1f, matchHeightConstraintsFirst = true)
            )
        }
        Text(
            data.ruleLabel,
            color = Color(0xFFFFE082),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            data.prizeLabel,
            color = DppColors.cream,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a tray of five columns with five ball slots each. Each column lights as many balls as its
 * count allows, from the bottom up.
 */
@Composable
private fun MiniBallTray(counts: IntArray, modifier: Modifier = Modifier) {
    val ballFill = Color(0xFFFF9800)
    val ballGlow = Color(0xFFFFE082)
    val ballEmpty = Color(0xFF1A1512)
    val ballRim = Color(0xFF6B635C)
    val trayBg = Color(0xFF070605)
    val ballFilled = Color(0xFFFF9800).copy(alpha = 0.22f)
    val slot = 5

    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(trayBg)
            .border(2.dp, DppColors.amber.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .padding(4.dp)
    ) {
        // Worked sizing: in a 100dp wide, 80dp tall area, width gives (100-6)/5 = 18.8dp and
        // height gives (80-6)/5 = 14.8dp. So colW is 14.8dp and each ball is about 13.3dp.
        val gap = 1.5.dp
        // 欄寬取「5 欄 + 4 個間隙」與「5 列 + 4 個間隙」兩方向可容納的較小值
        val colW = minOf((maxWidth - gap * 4) / slot, (maxHeight - gap * 4) / slot)
        // 珠徑為欄寬的 90%
        val ballSide = colW * 0.9f

        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A count missing from the array reads as 0 and is clamped to 0..5, so short or
            // out-of-range arrays still draw five columns.
            repeat(5) { col ->
                val filled = (counts.getOrElse(col) { 0 }).coerceIn(0, 5) > 0
                Column(
                    Modifier
                        .width(colW)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (filled) ballFilled else Color.Transparent),
                    verticalArrangement = Arrangement.spacedBy(gap, Alignment.Bottom),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 由上往下排列，最下方的格子最先亮起
                    (slot - 1 downTo 0).forEach { row ->
                        val ballCount = (counts.getOrElse(col) { 0 }).coerceIn(0, 5)
                        // The rows are emitted from 4 down to 0, top to bottom, so row 0 sits at
                        // the bottom. With a count of 1, only row 0 passes row < 1, which lights
                        // the bottom ball. A count of 5 lights all five.
                        val on = row < ballCount
                        Box(
                            Modifier.size(colW),
                            contentAlignment = Alignment.Center
                        ) {
                            // Lit balls get the orange fill with a 2dp glow rim. Unlit balls get a
                            // dark fill with a thinner 1.5dp grey rim.
                            Box(
                                Modifier
                                    .size(ballSide)
                                    .clip(CircleShape)
                                    .background(if (on) ballFill else ballEmpty)
                                    .border(if (on) 2.dp else 1.5.dp, if (on) ballGlow else ballRim, CircleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}
