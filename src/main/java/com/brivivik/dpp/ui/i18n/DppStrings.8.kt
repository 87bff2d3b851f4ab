package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode

/** Player-facing text for the attract, coin, match, prize, end and history screens. */
data class DppStrings(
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
    /** attract 尾行：Prize 模式的球數說明。 */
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
    val coinsProgress: (current: Int, needed: Int) -> String,
    val starting: String,
    /** placeholder: remaining coins needed. */
    val coinsNeedMore: (remaining: Int) -> String,
    val coinsReady: String,
    val payQrCd: String,
    val prizeFeeHeadline: String,
    val prizeFeeSubline: String,
    /** placeholder: Match 模式的玩家數。 */
    val matchModePlayersLabel: (n: Int) -> String,
    /** placeholder: Match 模式的玩家數。 */
    val matchFeeHeadline: (n: Int) -> String,
    /** placeholder: Match 模式的玩家數。 */
    val matchFeeSubline: (n: Int) -> String,
    val reselectPlayers: String,
    val gameRules: String,
    val prizeHowtoLead: String,
    val prizeHowtoSub: String,
    val prizeMapLead: String,
    val prizeMapSub: String,
    val prizeMapLaneRule: (greenLanes: Int) -> String,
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
    val playersN: (n: Int) -> String,
    val playing: String,
    val timeUp: (round: Int) -> String,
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
    /** 結束 overlay 標題：球數打完。 */
    val endMaxBalls: String,
    /** 結束 overlay 標題：手動結束。 */
    val endManual: String,
    /** Prize 沒中大獎的提示。 */
    val keepTrying: String,
    /** Prize 大獎待派遣 spinner row 標題。 */
    val preparingDispense: String,
    /** Prize 大獎待派遣 row 副標。 */
    val retryNextRod: String,
    /** PrizeEnd overlay — 派遣中 spinner row label。 */
    val dispensing: String,
    /** PrizeEnd overlay — 派遣成功 row。 */
    val dispenseOk: String,
    /** PrizeEnd overlay — 派遣硬體故障時 warn icon row。 */
    val dispenseFailStaff: String,

    // ─── End overlay ─────────────────────
    /** End overlay 卡頂 eyebrow：「遊戲結果」 */
    val gameResult: String,
    /** End overlay 底部「點任一處繼續投幣」行。 */
    val tapContinue: String,
    /** End overlay 底部「點任一處 {tap_continue}」模板。 */
    val endHintContinue: (tapContinue: String) -> String,
    /** PrizeEnd 派遣失敗標題。 */
    val dispenseFailed: String,
    /** PrizeEnd 派遣失敗 sub。 */
    val askStaff: String,
    /** PrizeEnd「點螢幕繼續」補語。 */
    val tapScreenContinue: String,
    /** PrizeEnd 沒得獎 lead 行。 */
    val betterNextTime: String,
    /** PrizeEnd 小禮品待派遣 lead 行。 */
    val takeGiftRod: String,
    val tapOrCoin: String,
    /** PrizeEnd 大獎待派遣 lead 行。 */
    val takePrize: String,
    val thanksPlay: String,
    val tapOrCoinContinue: String,
    val pleaseTake: String,
    val dispensingShort: String,

    // ─── 結束 overlay / 內部 UI ──
    /** Prize 命中值模板。 */
    val prizeDetail: (prizeDetail: PrizeDetailCode) -> String,
    /** 小禮品導軌短標籤模板。 */
    val giftRodShort: (rod: Int) -> String,
    /** Prize 派遣失敗時叫員工指引的位置標籤。 */
    val giftRodPos: (rod: Int) -> String,
    /** Match「第 N 局」row label。 */
    val matchRoundHeader: (round: Int) -> String,
    /** Match 局結果展示。
     * placeholders：playerName, score, ballsRemaining。 */
    val playerBalls: (playerName: String, score: Int, ballsRemaining: Int) -> String,
    /** End overlay 卡片副標。 */
    val endPass: String,
    /** End overlay 卡片副標 label 值。 */
    val nowPlaying: String,
    val perfect: String,
    /** 完全進球 hint。 */
    val fullScore: String,
    val perfectHint: String,
    /** 玩家名稱 fallback。 */
    val playerFallback: String,
    /** Match history table 的 player column header。 */
    val playerCol: String,
    /** History column header / Match row label：「第 N 局」。 */
    val roundN: (round: Int) -> String,
    /** 「合計」 row label。 */
    val total: String,
    /** 玩家名稱模板。placeholder：playerIndex。 */
    val playerName: (playerIndex: Int) -> String,
    /** 記分板資訊氣球的文字。 */
    val matchScoreHint: (kind: MatchScoreKind) -> String,
    /** Practice 模式結束。 */
    val practiceEnded: String,
    /** Match 模式結束。 */
    val matchEnded: String,
    /** End overlay 底部計時行。 */
    val awardCountdown: (seconds: Int) -> String,
    val practiceScoreNoRank: String,
    val pointsWin: String,
    /** QR 卡 CTA — 上傳成績。 */
    val scanUpload: String,
    val scanScore: String,
    val qrFail: String,
    /** QR 卡 spinner 行：生成成績 QR。 */
    val generating: String,
    val scoreQrCd: String,
    /** 歷史面板標題。 */
    val historyTitle: String,
    /** History 空狀態提示。 */
    val historyEmpty: String,
    /** History table column header — 時間。 */
    val historyColTime: String,
    /** History table column header — 模式。 */
    val historyColMode: String,
    /** History table column header — 結果。 */
    val historyColResult: String,
    /** History row mode value — Prize 模式 / Match 模式。 */
    val historyModePrize: String,
    val historyModeMatch: String,
    /** History row result value。 */
    val historyResultGrand: String,
    val historyResultSmall: String,
    val historyResultNoneExpired: String,
    val historyResultNone: String,
    val historyResultDash: String,
    /** History relative time — just now / N 分鐘前 / N 小時前 / N 天前。 */
    val historyRelativeJustNow: String,
    val historyRelativeMinutes: (n: Int) -> String,
    val historyRelativeHours: (n: Int) -> String,
    val historyRelativeDays: (n: Int) -> String,
    /** History Lanes column formatter。 */
    val historyLanes: (lanes: String) -> String,
    /** History Match 模式結果欄：贏家 row。 */
    val historyWinnerLine: (winner: String, score: Int) -> String,
    /** History 派遣結果 column。 */
    val historyDispenseOk: String,
    val historyDispenseFail: String,
    /** 機台名稱標籤。 */
    val vendMachineLabel: String,
    /** 大獎唯讀提示。 */
    val vendGrandReadonlyHint: String,
)
