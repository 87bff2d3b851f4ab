/*
 * Shows the end-of-match award screen: it reports the round as completed, records the winner in
 * play history, builds a score QR code for the winner off the main thread, and counts down to an
 * automatic exit. The winner is `session.winner` or, if that is null, the player with the highest
 * `totalScore`. Three launched effects write the remembered `seconds`, `qrBitmap` and `qrError`
 * state, and the layout reads that state on each recomposition. `onDone` is reached by any of
 * three paths: there is no winner, the countdown ends, or the user taps anywhere on the screen.
 */
package com.brivivik.dpp.ui.match

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.net.DppMatchRoundReporter
import com.brivivik.dpp.ui.components.DppGlassPanel
import com.brivivik.dpp.ui.components.DppScreen
import com.brivivik.dpp.ui.components.DppSplashEyebrow
import com.brivivik.dpp.ui.components.DppSplashSubtitle
import com.brivivik.dpp.ui.components.DppSplashTitle
import com.brivivik.dpp.ui.i18n.dppStrings
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Countdown length in seconds. The countdown loop subtracts one per `delay(1000)`, so the screen
 * exits after roughly this many seconds.
 */
private const val AUTO_EXIT_SECONDS = 20

/** 二维码编码边长（像素）。 */
private const val QR_ENCODE_SIZE_PX = 1024

@Composable
fun MatchAwardScreen(
    preferences: DppPreferences,
    session: MatchSession,
    onDone: () -> Unit,
) {
    val strings = dppStrings()
    // `maxByOrNull` returns the first player holding the top score. For example, with scores 12,
    // 30 and 30 and no declared winner, the first player with 30 is chosen. It returns null when
    // `players` is empty.
    val winner = session.winner ?: session.players.maxByOrNull { it.totalScore }

    /** 当前剩余秒数，默认 20s 起算，每秒 -1。 */
    var seconds by remember { mutableIntStateOf(AUTO_EXIT_SECONDS) }
    // Set only by the QR effect below once encoding succeeds. Until then the panel shows the
    // generating placeholder.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Only checked for non-null by the layout, which shows `strings.qrFail` whatever message is
    // stored here.
    var qrError by remember { mutableStateOf<String?>(null) }

    // Keyed on `Unit`, so it runs once when the screen enters composition and not again on
    // recomposition. It runs even when there is no winner, in which case `fromMatch` receives a
    // null name and score.
    LaunchedEffect(Unit) {
        // 上报本局完成，并把胜者写入游玩历史。
        DppMatchRoundReporter.reportAsync(preferences, session,"completed")

        // Recomputes the same fallback as `winner` above, so the recorded entry matches the name
        // and score shown on screen.
        val w = session.winner ?: session.players.maxByOrNull { it.totalScore }
        preferences.addPlayHistory(
            PlayHistoryEntry.fromMatch(
                winnerName = w?.name,
                winnerScore = w?.totalScore,
                playerCount = session.playerCount,
            ),
        )
    }

    // 没有胜者时直接结束本页。
    LaunchedEffect(winner) {
        // Copied to a local so the null check smart-casts and the QR data is built from one stable
        // value.
        val w = winner
        if (w == null) {
            onDone()
            return@LaunchedEffect
        }
        // Any `Exception` from building the data, building the URL or encoding is caught here. It
        // becomes `qrError` instead of crashing the screen.
        try {
            val data = MatchQr.fromWinner(w, session.defeatedCount)
            val url = MatchQr.buildUrl(preferences, data)
            // Encoding a 1024 px bitmap runs on `Dispatchers.Default`. The assignment then happens
            // back on the effect's coroutine context, which triggers recomposition.
            qrBitmap = withContext(Dispatchers.Default) {
                MatchQr.encodeBitmap(url, QR_ENCODE_SIZE_PX)
            }
        } catch (e: Exception) {
            qrError = e.message ?: strings.qrFail
        }
    }

    // 20 秒倒计时，结束后自动返回。
    LaunchedEffect(Unit) {
        // Starting from 20, the loop runs 20 times before `seconds` reaches 0. Each decrement
        // recomposes the header countdown text.
        while (isActive && seconds > 0) {
            delay(1000)
            seconds -= 1
        }
        // `isActive` is checked again so `onDone` is not invoked by a coroutine that was cancelled
        // because the screen left composition.
        if (isActive) onDone()
    }

    // The remembered interaction source with `indication = null` makes the whole column tappable
    // without showing a ripple.
    DppScreen {
        // 整屏任意位置点击直接返回
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDone,
                )
                .padding(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // 单行紧凑页头：左侧「结束提示 + 名字」、右侧返回倒计时
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    // Shows "—" only when there is no winner, which lasts just until the QR effect
                    // calls `onDone`.
                    val nameLabel = winner?.name?.uppercase() ?: "—"
                    // A single-player session counts as practice. The score subtitle below
                    // switches on the same `playerCount == 1` test.
                    val eyebrow = if (session.playerCount == 1) strings.practiceEnded else strings.matchEnded
                    DppSplashEyebrow(eyebrow)
                    Spacer(modifier = Modifier.height(2.dp))
                    DppSplashTitle(text = nameLabel, fontSize = 28.sp)
                }
                // 20s 自动返回倒计时；右上角小字
                Text(
                    text = strings.awardCountdown(seconds),
                    color = DppColors.CreamMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The body row uses `weight(1f)`, so it takes all height left after the header and
            // this spacer.
            Spacer(modifier = Modifier.height(12.dp))

            // 主体两栏：左分数盒 / 右 QR 盒，占满剩余高度。
            // 两栏用 Row + `fillMaxHeight`（weight 比例相等时两栏视觉尺寸相同）。
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both panels use `weight(1f)`, so they split the row width equally after the 14
                // dp gap.
                DppGlassPanel(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    baseColor = DppColors.matchGlass,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Falls back to 0 when there is no winner.
                        DppSplashTitle(
                            text = "${winner?.totalScore ?: 0}",
                            fontSize = 72.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        DppSplashSubtitle(
                            if (session.playerCount == 1) strings.practiceScoreNoRank
                            else strings.pointsWin,
                        )
                    }
                }

                DppGlassPanel(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = strings.scanUpload,
                            color = DppColors.Cream,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = strings.scanScore,
                            color = DppColors.Amber,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp,
                        )
                        Spacer(modifier = Modifier.height(4.dp))

                        // QR 用 BoxWithConstraints 拿到可用宽高，size = min(宽, 高) — 同一个 Box 同一尺寸。
                        BoxWithConstraints(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                            propagateMinConstraints = false,
                        ) {
                            // The QR side is derived from the smaller available dimension. For
                            // example, a box 300 dp wide and 240 dp high gives 240 × 0.98 = 235.2
                            // dp, so the square always fits inside the box.
                            val qrSize = min(maxWidth, maxHeight) * 0.98f

                            // The bitmap takes precedence over the error. While neither is set,
                            // the placeholder stays, which is also what shows when there is no
                            // winner and encoding never starts.
                            when {
                                qrBitmap != null -> {
                                    // Modifier order matters here. The clip rounds the area, the
                                    // background fills that rounded area with cream, and the
                                    // padding insets the bitmap 6 dp inside it.
                                    Image(
                                        bitmap = qrBitmap!!.asImageBitmap(),
                                        contentDescription = strings.scoreQrCd,
                                        modifier = Modifier
                                            .size(qrSize)
                                            .aspectRatio(1f)
                                            // 整张 QR 作为可扫面，四周留小白边，方便相机取景
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(DppColors.Cream)
                                            .padding(6.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                // Shows the fixed `qrFail` text, not the exception message stored
                                // in `qrError`.
                                qrError != null -> Text(
                                    text = strings.qrFail,
                                    color = DppColors.Orange,
                                    fontSize = 14.sp,
                                )
                                else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    DppSplashSubtitle(strings.generating)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
