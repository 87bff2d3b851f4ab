/*
 * Renders a modal list of past plays, plus the chip that opens it. PlayHistoryOverlay fills the
 * screen with a tinted backdrop that dismisses on tap, and centers a card holding a header row and
 * one HistoryRow per entry. The header and the rows use the same three column weights, so values
 * line up under their headings. For each entry the overlay works out the relative time, clock
 * time, mode and result labels, a color from historyResultColor and an optional detail line from
 * historyDetailLine, then passes these plain values to HistoryRow. The caller owns visibility, and
 * only the backdrop and the close label call onDismiss.
 */
package com.brivivik.dpp.ui.home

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.data.PlayHistoryMode
import com.brivivik.dpp.data.PlayHistoryResult
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows entries in the order given, with no sorting here, so the caller decides whether the newest
 * comes first. An empty list shows the historyEmpty message in place of the scrolling list.
 */
@Composable
fun PlayHistoryOverlay(entries: List<PlayHistoryEntry>, onDismiss: () -> Unit) {
    val strings = dppStrings()
    // Taken once when the overlay enters composition. Every relative label is measured against
    // this same instant and stays unchanged while the overlay remains open, instead of shifting on
    // each recomposition.
    val now = remember { System.currentTimeMillis() }
    // Remembered so one formatter is reused across recompositions. The pattern gives a 24-hour
    // clock, so a timestamp at 3:05 PM renders as 15:05. The default locale is read only once,
    // when the formatter is created.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // The backdrop's click handler has no indication, so tapping outside the card dismisses the
    // overlay without a ripple. The handler also consumes those taps, so they don't reach content
    // beneath the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DppColors.stone.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 88% of the available width. Its clip and border share the 22.dp shape, so
        // the corners of the background and the outline match.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .clip(RoundedCornerShape(22.dp))
                .background(DppColors.stone.copy(alpha = 0.94f))
                .border(
                    width = 1.dp,
                    color = DppColors.creamMuted.copy(alpha = 0.35f),
                    shape = RoundedCornerShape(22.dp),
                )
                // Swallows taps on the card so they don't reach the dismissing backdrop.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = strings.historyTitle,
                    color = DppColors.cream,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                // A 999.dp corner radius is more than half the label's height, so the ends become
                // fully rounded. This label calls onDismiss directly, even though it sits inside
                // the card's tap-swallowing clickable.
                Text(
                    text = strings.close,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = DppColors.amber,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(12.dp))
            HistoryHeaderRow()
            Spacer(Modifier.height(6.dp))
            if (entries.isEmpty()) {
                Text(
                    text = strings.historyEmpty,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 28.dp),
                    color = DppColors.creamMuted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            } else {
                // The list keeps a fixed 320.dp height whatever the entry count, so a short list
                // leaves empty space and a long one scrolls. All rows are composed at once,
                // because this is a scrolling Column rather than a lazy list.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Labels are computed here, so HistoryRow receives only ready-made strings and
                    // a color. historyDetailLine may return null, which HistoryRow treats as
                    // having no detail line.
                    entries.forEach { entry ->
                        val relative = strings.historyRelative(now, entry.timestampMs)
                        // The Date is built from the epoch milliseconds and formatted in the
                        // default time zone.
                        val timeLabel = timeFmt.format(Date(entry.timestampMs))
                        val modeLabel = strings.historyModeLabel(entry.mode)
                        val resultLabel = strings.historyResultLabel(entry.result)
                        val detail = historyDetailLine(entry)
                        HistoryRow(
                            entry = entry,
                            relativeTime = relative,
                            timeLabel = timeLabel,
                            modeLabel = modeLabel,
                            resultLabel = resultLabel,
                            detailLine = detail,
                            resultColor = historyResultColor(entry.result),
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = strings.tapToClose,
                color = DppColors.creamMuted.copy(alpha = 0.7f),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * The headings use the same weights as HistoryRow: 1.15, 1 and 1.2, out of a total of 3.35. That
 * gives roughly 34%, 30% and 36% of the row width. Changing the weights on one side without the
 * other misaligns headings and values.
 */
@Composable
private fun HistoryHeaderRow() {
    val strings = dppStrings()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = strings.historyColTime,
            modifier = Modifier.weight(1.15f),
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = strings.historyColMode,
            modifier = Modifier.weight(1f),
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // Right-aligned to match the result values, which also use TextAlign.End.
        Text(
            text = strings.historyColResult,
            modifier = Modifier.weight(1.2f),
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Draws one rounded, faintly tinted card, with the three weighted columns on top and an optional
 * detail line beneath. Every text except the clock time is limited to one line with an ellipsis,
 * so long localized labels are cut short instead of making the row taller.
 */
@Composable
private fun HistoryRow(
    entry: PlayHistoryEntry,
    relativeTime: String,
    timeLabel: String,
    modeLabel: String,
    resultLabel: String,
    detailLine: String?,
    resultColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DppColors.cream.copy(alpha = 0.06f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The time column stacks the relative label over the HH:mm label, both within the same
            // 1.15 weight.
            Column(modifier = Modifier.weight(1.15f)) {
                Text(
                    text = relativeTime,
                    color = DppColors.cream,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = timeLabel,
                    color = DppColors.creamMuted,
                    fontSize = 11.sp,
                )
            }
            Text(
                text = modeLabel,
                modifier = Modifier.weight(1f),
                color = DppColors.cream,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = resultLabel,
                modifier = Modifier.weight(1.2f),
                color = resultColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null or blank string skips both the detail line and its 3.dp spacer, so rows without
        // details stay compact.
        if (!detailLine.isNullOrBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = detailLine,
                color = DppColors.creamMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Builds the secondary line from mode-specific optional fields, and returns null when none of them
 * are available. It is marked composable because it reads dppStrings, so it can only be called
 * during composition, as the overlay does.
 */
@Composable
private fun historyDetailLine(entry: PlayHistoryEntry): String? {
    val strings = dppStrings()
    return when (entry.mode) {
        PlayHistoryMode.Prize -> {
            val parts = mutableListOf<String>()
            // Lane counts are joined with hyphens before being passed to historyLanes, so counts
            // 3, 1 and 2 become "3-1-2".
            entry.laneCounts?.let { parts.add(strings.historyLanes(it.joinToString("-"))) }
            // A null dispenseOk adds nothing, while true or false picks the success or failure
            // string.
            entry.dispenseOk?.let {
                parts.add(if (it) strings.historyDispenseOk else strings.historyDispenseFail)
            }
            // When both parts are present, the result is the lanes text, a " · " separator, then
            // the dispense text. When neither is present, null hides the line.
            if (parts.isEmpty()) null else parts.joinToString(" · ")
        }

        PlayHistoryMode.Match -> {
            val winner = entry.matchWinner
            val score = entry.matchScore
            // Both winner and score must be present. If either is missing, the whole line is
            // dropped rather than shown in part.
            if (winner == null || score == null) null
            else strings.historyWinnerLine(winner, score)
        }
    }
}

/**
 * Maps each result to a text color. The when has no else branch, so adding a PlayHistoryResult
 * value stops compiling until a color is chosen here.
 */
private fun historyResultColor(result: PlayHistoryResult): Color =
    when (result) {
        PlayHistoryResult.Grand -> DppColors.amber
        PlayHistoryResult.Small -> DppColors.cream
        // NoneExpired and None share the muted color, so in the list they differ only by their
        // label.
        PlayHistoryResult.NoneExpired, PlayHistoryResult.None -> DppColors.creamMuted
        PlayHistoryResult.Dash -> DppColors.matchLavender
    }

/**
 * A pill-shaped button that opens the history. The enabled flag controls both click handling and
 * text alpha, dimming the text to 40% when disabled. The caller's modifier is applied first, so
 * its positioning and sizing wrap the pill's own clip, background and padding.
 */
@Composable
fun PlayHistoryChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val title = dppStrings().historyTitle
    Text(
        text = title,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(DppColors.stone.copy(alpha = 0.55f))
            .border(
                width = 1.dp,
                color = DppColors.creamMuted.copy(alpha = 0.35f),
                shape = RoundedCornerShape(999.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = DppColors.cream.copy(alpha = if (enabled) 1f else 0.4f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}
