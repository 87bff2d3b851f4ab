package com.brivivik.dpp.ui.i18n

// UI strings for the attract, settings, payment, prize, match, play, dispense and history
// screens; values that vary at runtime are supplied as formatter functions.
data class DppStrings(
    // ---- 홈 ----
    val brandTitle: String,
    val splashBooting: String,
    val homeSubtitle: String,
    val prizeMode: String,
    val prizeModeEn: String,
    val prizeModeDesc: String,
    val prizeModeFee: String,
    val matchMode: String,
    val attractFee: String,
    val attractTap: String,

    // ---- 랜딩 ----
    val attractHowToTitle: String,
    val attractLaneFiveBalls: (Int) -> String,
    val attractAllLanesRule: String,
    val attractSmallRule: String,
    val attractWinsGrand: String,
    val attractWinsSmall: String,
    val attractVendingFallback: String,

    // ---- 설정 비밀번호 ----
    val settingsCd: String,
    val passwordTitle: String,
    val passwordLabel: String,
    val passwordWrong: String,
    val confirm: String,
    val cancel: String,
    val backHome: String,

    // ---- 결제 ----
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

    // ---- 인스트럭션 ----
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

    // ---- 대전 플레이어 ----
    val selectPlayers: String,
    val selectPlayersHint: String,

    // ---- 플레이 / 채점 ----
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

    // ---- 출구 ----
    val keepTrying: String,
    val preparingDispense: String,
    val retryNextRod: String,
    val dispensing: String,
    val dispenseOk: String,
    val dispenseFailStaff: String,

    // ---- 결과 ----
    val gameResult: String,
    val tapContinue: String,
    val endHintContinue: (String) -> String,
    val dispenseFailed: String,
    val askStaff: String,
    val tapScreenContinue: String,
    val betterNextTime: String,

    // ---- 경품 ----
    val takeGiftRod: String,
    val tapOrCoin: String,
    val takePrize: String,

    // ---- 전적 ----
    val historyWinnerLine: (String, Int) -> String,
    val historyDispenseOk: String,
    val historyDispenseFail: String,

    // ---- 자판기 ----
    val vendMachineLabel: String,
    val vendGrandReadonlyHint: String,
)
