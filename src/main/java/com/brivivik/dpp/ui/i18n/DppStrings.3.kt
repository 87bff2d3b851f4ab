package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode

/**
 * 机台 UI 文案。
 */
class DppStrings(
    // 品牌 + splash
    val brandEyebrow: String,
    val brandTitle: String,
    val splashBooting: String,

    // 首页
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
    val attractLaneFiveBalls: (lane: Int) -> String,
    val attractAllLanesRule: String,
    val attractSmallRule: String,
    val attractWinsGrand: String,
    val attractWinsSmall: String,
    val attractVendingFallback: String,

    // 设置 / 密码门
    val settingsCd: String,
    val passwordTitle: String,
    val passwordLabel: String,
    val passwordWrong: String,
    val confirm: String,
    val cancel: String,
    val backHome: String,

    // 公共按钮
    val howto: String,
    val backCoin: String,
    val close: String,
    val tapToClose: String,
    val phonePay: String,
    val scanToPay: String,
    val insertCoin: String,
    val coinsProgress: (inserted: Int, min: Int) -> String,
    val starting: String,
    val coinsNeedMore: (needed: Int) -> String,
    val coinsReady: String,
    val payQrCd: String,

    // 付费页
    val prizeFeeHeadline: String,
    val prizeFeeSubline: String,
    val matchModePlayersLabel: (count: Int) -> String,
    val matchFeeHeadline: (perPlayer: Int) -> String,
    val matchFeeSubline: (pool: Int) -> String,
    val reselectPlayers: String,
    val gameRules: String,

    // 中奖模式 How-To
    val prizeHowtoLead: String,
    val prizeHowtoSub: String,
    // 中奖模式路线图
    val prizeMapLead: String,
    val prizeMapSub: String,
    val prizeMapLaneRule: (balls: Int) -> String,
    val prizeMapAllRule: String,
    val prizeMapSmallHint: String,
    val smallPrize: String,
    val smallPrizeRule: String,
    val grandPrize: String,
    val grandPrizeRule: String,

    // 对战模式 How-To
    val matchHowtoLead: String,
    val matchHowtoSub: String,
    val scoringRules: String,
    val scoreExamples: List<DppScoreExample>,

    // 选人页
    val selectPlayers: String,
    val selectPlayersHint: String,

    // 模式 / 状态 pill
    val practice: String,
    val match: String,
    val playersN: (n: Int) -> String,
    val playing: String,
    val timeUp: (seconds: Int) -> String,
    val ballsFull: String,
    val roundEnded: String,
    val timeLeft: String,
    val seconds: String,
    val balls: String,
    val endExit: String,
    val endShort: String,

    // 结束屏（中奖）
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

    // 结束屏（对战）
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

    // 出奖详情
    val dispensingShort: String,
    val prizeDetail: (prize: PrizeDetailCode) -> String,
    val giftRodShort: (position: Int) -> String,
    val giftRodPos: (position: Int) -> String,
    val matchRoundHeader: (round: Int) -> String,
    val playerBalls: (name: String, balls: Int, of: Int) -> String,
    val endPass: String,

    // 比分 + 结算卡（对战模式）
    val nowPlaying: String,
    val perfect: String,
    val fullScore: String,
    val perfectHint: String,
    val playerFallback: String,
    val playerCol: String,
    val roundN: (round: Int) -> String,
    val total: String,
    val playerName: (playerNumber: Int) -> String,
    val matchScoreHint: (MatchScoreKind) -> String,
    val practiceEnded: String,
    val matchEnded: String,
    val awardCountdown: (seconds: Int) -> String,
    val practiceScoreNoRank: String,
    val pointsWin: String,

    // QR + 状态杂项
    val scanUpload: String,
    val scanScore: String,
    val qrFail: String,
    val generating: String,
    val scoreQrCd: String,

    // 历史记录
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
    val historyRelativeMinutes: (minutes: Int) -> String,
    val historyRelativeHours: (hours: Int) -> String,
    val historyRelativeDays: (days: Int) -> String,
    val historyLanes: (lanes: String) -> String,
    val historyWinnerLine: (name: String, rounds: Int) -> String,
    val historyDispenseOk: String,
    val historyDispenseFail: String,

    // 售货机
    val vendMachineLabel: String,
    val vendGrandReadonlyHint: String,
)
