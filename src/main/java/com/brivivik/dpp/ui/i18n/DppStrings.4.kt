package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.data.PlayHistoryMode
import com.brivivik.dpp.data.PlayHistoryResult
import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode
import com.brivivik.dpp.ui.prize.PrizeKind
import com.brivivik.dpp.ui.prize.RoundEndReason

// UI strings for the attract, prize, match and history screens, the lookups that map
// enums and durations to strings, and the helpers that build the Traditional Chinese
// texts.
class DppStrings private constructor(
    val brandEyebrow: String,
    val brandTitle: String,
    val splashBooting: String,
    val homeSubtitle: String,
    val prizeMode: String,
    val prizeModeEn: String,
    val prizeModeDesc: String,
    val prizeModeFee: String,
    val matchMode: String,
    val matchModeEn: String,
    val matchModeDesc: String,
    val matchModePlayers: String,
    val coinsInsertedTitle: String,
    val coinsInsertedHint: String,
    val attractFee: String,
    val attractTap: String,
    val attractHowToTitle: String,
    val attractLaneFiveBalls: (Int) -> String,
    val attractAllLanesRule: String,
    val attractSmallRule: String,
    val attractWinsGrand: String,
    val attractWinsSmall: String,
    val attractVendingFallback: String,
    val settingsCd: String,
    val passwordTitle: String,
    val passwordLabel: String,
    val passwordWrong: String,
    val confirm: String,
    val cancel: String,
    val backHome: String,
    val howto: String,
    val backCoin: String,
    val close: String,
    val tapToClose: String,
    val phonePay: String,
    val scanToPay: String,
    val insertCoin: String,
    val coinsProgress: (Int, Int) -> String,
    val starting: String,
    val coinsNeedMore: (Int) -> String,
    val coinsReady: String,
    val payQrCd: String,
    val prizeFeeHeadline: String,
    val prizeFeeSubline: String,
    val matchModePlayersLabel: (Int) -> String,
    val matchFeeHeadline: (Int) -> String,
    val matchFeeSubline: (Int) -> String,
    val reselectPlayers: String,
    val gameRules: String,
    val prizeHowtoLead: String,
    val prizeHowtoSub: String,
    val prizeMapLead: String,
    val prizeMapSub: String,
    val prizeMapLaneRule: (Int) -> String,
    val prizeMapAllRule: String,
    val prizeMapSmallHint: String,
    val smallPrize: String,
    val smallPrizeRule: String,
    val grandPrize: String,
    val grandPrizeRule: String,
    val matchHowtoLead: String,
    val matchHowtoSub: String,
    val scoringRules: String,
    val scoreExamples: List<DppScoreExample>,
    val selectPlayers: String,
    val selectPlayersHint: String,
    val practice: String,
    val match: String,
    val playersN: (Int) -> String,
    val playing: String,
    val timeUp: (Int) -> String,
    val ballsFull: String,
    val roundEnded: String,
    val timeLeft: String,
    val seconds: String,
    val balls: String,
    val endExit: String,
    val endShort: String,
    val prizeNone: String,
    val prizeSmall: String,
    val prizeGrand: String,
    val endMaxBalls: String,
    val endManual: String,
    val keepTrying: String,
    val preparingDispense: String,
    val retryNextRod: String,
    val dispensing: String,
    val dispenseOk: String,
    val dispenseFailStaff: String,
    val gameResult: String,
    val tapContinue: String,
    val endHintContinue: (String) -> String,
    val dispenseFailed: String,
    val askStaff: String,
    val tapScreenContinue: String,
    val betterNextTime: String,
    val takeGiftRod: String,
    val tapOrCoin: String,
    val takePrize: String,
    val thanksPlay: String,
    val tapOrCoinContinue: String,
    val pleaseTake: String,
    val dispensingShort: String,
    val prizeDetail: (PrizeDetailCode) -> String,
    val giftRodShort: (Int) -> String,
    val giftRodPos: (Int) -> String,
    val matchRoundHeader: (Int) -> String,
    val playerBalls: (String, Int, Int) -> String,
    val endPass: String,
    val nowPlaying: String,
    val perfect: String,
    val fullScore: String,
    val perfectHint: String,
    val playerFallback: String,
    val playerCol: String,
    val roundN: (Int) -> String,
    val total: String,
    val playerName: (Int) -> String,
    val matchScoreHint: (MatchScoreKind) -> String,
    val practiceEnded: String,
    val matchEnded: String,
    val awardCountdown: (Int) -> String,
    val practiceScoreNoRank: String,
    val pointsWin: String,
    val scanUpload: String,
    val scanScore: String,
    val qrFail: String,
    val generating: String,
    val scoreQrCd: String,
    val historyTitle: String,
    val historyEmpty: String,
    val historyColTime: String,
    val historyColMode: String,
    val historyColResult: String,
    val historyModePrize: String,
    val historyModeMatch: String,
    val historyResultGrand: String,
    val historyResultSmall: String,
    val historyResultNoneExpired: String,
    val historyResultNone: String,
    val historyResultDash: String,
    val historyRelativeJustNow: String,
    val historyRelativeMinutes: (Int) -> String,
    val historyRelativeHours: (Int) -> String,
    val historyRelativeDays: (Int) -> String,
    val historyLanes: (String) -> String,
    val historyDispenseOk: String,
) {
    // Exhaustive `when` over the enum with no `else`, so adding a `PrizeKind` constant stops
    // compilation until it gets a string here; the other lookups below work the same way.
    fun prizeKindTitle(kind: PrizeKind): String = when (kind) {
        PrizeKind.None -> prizeNone
        PrizeKind.Small -> prizeSmall
        PrizeKind.Grand -> prizeGrand
    }

    // `roundSeconds` is read only for `TimeUp`, where it fills the seconds in that message; other
    // reasons ignore it.
    fun endReasonHint(reason: RoundEndReason, roundSeconds: Int): String = when (reason) {
        RoundEndReason.TimeUp -> timeUp(roundSeconds)
        RoundEndReason.MaxBalls -> endMaxBalls
        RoundEndReason.Manual -> endManual
    }

    fun historyModeLabel(mode: PlayHistoryMode): String = when (mode) {
        PlayHistoryMode.Prize -> historyModePrize
        PlayHistoryMode.Match -> historyModeMatch
    }

    fun historyResultLabel(result: PlayHistoryResult): String = when (result) {
        PlayHistoryResult.Grand -> historyResultGrand
        PlayHistoryResult.Small -> historyResultSmall
        PlayHistoryResult.NoneExpired -> historyResultNoneExpired
        PlayHistoryResult.None -> historyResultNone
        PlayHistoryResult.Dash -> historyResultDash
    }

    // Elapsed time is clamped at zero, so a timestamp in the future reads as "just now".
    fun historyRelative(nowMs: Long, thenMs: Long): String {
        // Integer division truncates at each step, so 119999 ms gives 119 s, which is 1 minute,
        // and 7199 s gives 1 hour, not 2.
        val elapsedSec = (nowMs - thenMs).coerceAtLeast(0L) / 1000L
        if (elapsedSec < 60L) {
            return historyRelativeJustNow
        }
        if (elapsedSec < 3600L) {
            // At this point `elapsedSec` is at least 60, so the quotient is already at least 1;
            // the floor keeps the label from ever showing 0.
            return historyRelativeMinutes((elapsedSec / 60L).toInt().coerceAtLeast(1))
        }
        // The thresholds are 60 s, 3600 s and 86400 s, so a gap of exactly 86400 s (one day)
        // already falls through to the day label.
        if (elapsedSec < 86400L) {
            return historyRelativeHours((elapsedSec / 3600L).toInt().coerceAtLeast(1))
        }
        return historyRelativeDays((elapsedSec / 86400L).toInt().coerceAtLeast(1))
    }

    // The constructor is private, so instances come only from code inside this class; these
    // helpers supply the Traditional Chinese texts for the function-typed fields.
    companion object {
        private fun zhTwLaneFiveBalls(i: Int): String = "球道 $i · 入 5 球"

        private fun zhTwCoinsProgress(a: Int, b: Int): String = "已投 $a / $b"

        private fun zhTwCoinsNeedMore(i: Int): String = "還需 $i 幣"

        private fun zhTwMatchModePlayersLabel(i: Int): String = "比賽模式 · ${i}人"

        private fun zhTwCoinsAmount(i: Int): String = "$i 幣"

        /**
         * The text fixes the fee at 1 coin per player, so `i` is the total; for 3 players, passing
         * 3 gives "每人 1 幣 · 共需 3 幣".
         */
        private fun zhTwMatchFeeSubline(i: Int): String = "每人 1 幣 · 共需 $i 幣"

        /**
         * The 5-ball threshold is written into the text rather than passed in, so it must match
         * the grand-prize lane rule.
         */
        private fun zhTwPrizeMapLaneRule(i: Int): String = "道 $i 滿 5 球"

        private fun zhTwPlayersN(i: Int): String = "${i}人"

        private fun zhTwTimeUp(i: Int): String = "${i}秒時間到"

        private fun zhTwEndHintContinue(h: String): String = "$h · 點擊繼續"

        /**
         * Every `PrizeDetailCode` needs a phrase here; `None` covers rounds that met no prize
         * condition.
         */
        private fun zhTwPrizeDetail(code: PrizeDetailCode): String = when (code) {
            PrizeDetailCode.GrandLane5 -> "單道 5 球"
            PrizeDetailCode.GrandAllLanes -> "五道皆有球"
            PrizeDetailCode.SmallLane4AndConsec -> "單道 4 球／連續四道"
            PrizeDetailCode.SmallLane4 -> "單道 4 球"
            PrizeDetailCode.SmallConsec4 -> "連續四道有球"
            PrizeDetailCode.None -> "未達中獎條件"
        }

        private fun zhTwGiftRodShort(i: Int): String = "桿$i"

        // Rod positions 1..5; any other value maps to the bottom-right slot.
        private fun zhTwGiftRodPos(i: Int): String = when (i) {
            1 -> "左上"
            2 -> "中上"
            3 -> "右上"
            4 -> "左下"
            5 -> "中下"
            else -> "右下"
        }

        /**
         * The round total of 3 is fixed in the text; only the current round number `i` is
         * substituted.
         */
        private fun zhTwMatchRoundHeader(i: Int): String = "練習 / 比賽 · 第 $i／3 局"
    }
}
