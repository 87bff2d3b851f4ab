package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode

// Localized UI text and text builders; compared field by field for equality.
data class DppStrings(
    // ── 主页品牌行（splash / 主页标题 eyebrow+title） ───────
    val brandEyebrow: String,
    val brandTitle: String,

    // ── Splash ────────────────────────────────────────────────
    val splashBooting: String,

    // ── 主页名称 / 副标题 ──
    val homeSubtitle: String,

    // ── 主页模式按钮 ──────────────────────────────────────────
    val prizeMode: String,
    val prizeModeEn: String,
    val prizeModeDesc: String,
    val prizeModeFee: String,
    val matchMode: String,
    val matchModeEn: String,
    val matchModeDesc: String,
    val matchModePlayers: String,

    // ── 主页投币成功动画 ─────────────────────────────────────
    val coinsInsertedTitle: String,
    val coinsInsertedHint: String,

    // ── 睡眠循环 / Attract loop ──────────────────────────────
    val attractFee: String,
    val attractTap: String,
    val attractHowToTitle: String,
    val attractLaneFiveBalls: (Int) -> String,
    val attractAllLanesRule: String,
    val attractSmallRule: String,
    val attractWinsGrand: String,
    val attractWinsSmall: String,
    val attractVendingFallback: String,

    // ── 设置齿轮 + 密码 ───────────────────────────────────────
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

    // ── PayScreen ─────────────────────────────────────────────
    val phonePay: String,
    val scanToPay: String,
    val insertCoin: String,
    val coinsProgress: (Int, Int) -> String,
    val starting: String,
    val coinsNeedMore: (Int) -> String,
    val coinsReady: String,
    val payQrCd: String,

    // ── ConfirmModeScreen ─────────────────────────────────────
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

    // ── MatchPlayerSelectScreen ───────────────────────────────
    val playersN: (Int) -> String,

    // ── GameScreen ────────────────────────────────────────────
    val playing: String,
    val timeUp: (Int) -> String,
    val ballsFull: String,
    val roundEnded: String,
    val timeLeft: String,
    val seconds: String,
    val balls: String,

    // ── GameEndCard ───────────────────────────────────────────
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

    // ── PracticeResultScreen ──────────────────────────────────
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

    // AwaitPrizeScreen
    val thanksPlay: String,
    val tapOrCoinContinue: String,
    val pleaseTake: String,
    val dispensingShort: String,

    // ── 参数化的奖品子 key / 占位行 ────────────────────────────
    val prizeDetail: (PrizeDetailCode) -> String,
    val giftRodShort: (Int) -> String,
    val giftRodPos: (Int) -> String,

    // ── MatchResultScreen ─────────────────────────────────────
    val matchRoundHeader: (Int) -> String,
    val playerBalls: (String, Int, Int) -> String,
    val endPass: String,
    val nowPlaying: String,
    val perfect: String,
    val fullScore: String,
    val perfectHint: String,
    val playerFallback: String,

    // ── ScoreRankingCard ───────────────
    val playerCol: String,
    val roundN: (Int) -> String,
    val total: String,
    val playerName: (Int) -> String,
    val matchScoreHint: (MatchScoreKind) -> String,

    // ── AwaitPrizeScreen 补充 ─────────────────────────────────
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

    // ── HistoryScreen ─────────────────────────────────────────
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
    val historyWinnerLine: (String, Int) -> String,
    val historyDispenseOk: String,
    val historyDispenseFail: String,

    // ── 售卖机 ─────────────────────────────────────────────────
    val vendMachineLabel: String,
    val vendGrandReadonlyHint: String,

) {
    override fun equals(other: Any?): Boolean = this === other || (other is DppStrings &&
        brandEyebrow == other.brandEyebrow &&
        brandTitle == other.brandTitle &&
        splashBooting == other.splashBooting &&
        homeSubtitle == other.homeSubtitle &&
        prizeMode == other.prizeMode &&
        prizeModeEn == other.prizeModeEn &&
        prizeModeDesc == other.prizeModeDesc &&
        prizeModeFee == other.prizeModeFee &&
        matchMode == other.matchMode &&
        matchModeEn == other.matchModeEn &&
        matchModeDesc == other.matchModeDesc &&
        matchModePlayers == other.matchModePlayers &&
        coinsInsertedTitle == other.coinsInsertedTitle &&
        coinsInsertedHint == other.coinsInsertedHint &&
        attractFee == other.attractFee &&
        attractTap == other.attractTap &&
        attractHowToTitle == other.attractHowToTitle &&
        attractLaneFiveBalls == other.attractLaneFiveBalls &&
        attractAllLanesRule == other.attractAllLanesRule &&
        attractSmallRule == other.attractSmallRule &&
        attractWinsGrand == other.attractWinsGrand &&
        attractWinsSmall == other.attractWinsSmall &&
        attractVendingFallback == other.attractVendingFallback &&
        settingsCd == other.settingsCd &&
        passwordTitle == other.passwordTitle &&
        passwordLabel == other.passwordLabel &&
        passwordWrong == other.passwordWrong &&
        confirm == other.confirm &&
        cancel == other.cancel &&
        backHome == other.backHome &&
        howto == other.howto &&
        backCoin == other.backCoin &&
        close == other.close &&
        tapToClose == other.tapToClose &&
        phonePay == other.phonePay &&
        scanToPay == other.scanToPay &&
        insertCoin == other.insertCoin &&
        coinsProgress == other.coinsProgress &&
        starting == other.starting &&
        coinsNeedMore == other.coinsNeedMore &&
        coinsReady == other.coinsReady &&
        payQrCd == other.payQrCd &&
        prizeFeeHeadline == other.prizeFeeHeadline &&
        prizeFeeSubline == other.prizeFeeSubline &&
        matchModePlayersLabel == other.matchModePlayersLabel &&
        matchFeeHeadline == other.matchFeeHeadline &&
        matchFeeSubline == other.matchFeeSubline &&
        reselectPlayers == other.reselectPlayers &&
        gameRules == other.gameRules &&
        prizeHowtoLead == other.prizeHowtoLead &&
        prizeHowtoSub == other.prizeHowtoSub &&
        prizeMapLead == other.prizeMapLead &&
        prizeMapSub == other.prizeMapSub &&
        prizeMapLaneRule == other.prizeMapLaneRule &&
        prizeMapAllRule == other.prizeMapAllRule &&
        prizeMapSmallHint == other.prizeMapSmallHint &&
        smallPrize == other.smallPrize &&
        smallPrizeRule == other.smallPrizeRule &&
        grandPrize == other.grandPrize &&
        grandPrizeRule == other.grandPrizeRule &&
        matchHowtoLead == other.matchHowtoLead &&
        matchHowtoSub == other.matchHowtoSub &&
        scoringRules == other.scoringRules &&
        scoreExamples == other.scoreExamples &&
        selectPlayers == other.selectPlayers &&
        selectPlayersHint == other.selectPlayersHint &&
        practice == other.practice &&
        match == other.match &&
        playersN == other.playersN &&
        playing == other.playing &&
        timeUp == other.timeUp &&
        ballsFull == other.ballsFull &&
        roundEnded == other.roundEnded &&
        timeLeft == other.timeLeft &&
        seconds == other.seconds &&
        balls == other.balls &&
        endExit == other.endExit &&
        endShort == other.endShort &&
        prizeNone == other.prizeNone &&
        prizeSmall == other.prizeSmall &&
        prizeGrand == other.prizeGrand &&
        endMaxBalls == other.endMaxBalls &&
        endManual == other.endManual &&
        keepTrying == other.keepTrying &&
        preparingDispense == other.preparingDispense &&
        retryNextRod == other.retryNextRod &&
        dispensing == other.dispensing &&
        dispenseOk == other.dispenseOk &&
        dispenseFailStaff == other.dispenseFailStaff &&
        gameResult == other.gameResult &&
        tapContinue == other.tapContinue &&
        endHintContinue == other.endHintContinue &&
        dispenseFailed == other.dispenseFailed &&
        askStaff == other.askStaff &&
        tapScreenContinue == other.tapScreenContinue &&
        betterNextTime == other.betterNextTime &&
        takeGiftRod == other.takeGiftRod &&
        tapOrCoin == other.tapOrCoin &&
        takePrize == other.takePrize &&
        thanksPlay == other.thanksPlay &&
        tapOrCoinContinue == other.tapOrCoinContinue &&
        pleaseTake == other.pleaseTake &&
        dispensingShort == other.dispensingShort &&
        prizeDetail == other.prizeDetail &&
        giftRodShort == other.giftRodShort &&
        giftRodPos == other.giftRodPos &&
        matchRoundHeader == other.matchRoundHeader &&
        playerBalls == other.playerBalls &&
        endPass == other.endPass &&
        nowPlaying == other.nowPlaying &&
        perfect == other.perfect &&
        fullScore == other.fullScore &&
        perfectHint == other.perfectHint &&
        playerFallback == other.playerFallback &&
        playerCol == other.playerCol &&
        roundN == other.roundN &&
        total == other.total &&
        playerName == other.playerName &&
        matchScoreHint == other.matchScoreHint &&
        practiceEnded == other.practiceEnded &&
        matchEnded == other.matchEnded &&
        awardCountdown == other.awardCountdown &&
        practiceScoreNoRank == other.practiceScoreNoRank &&
        pointsWin == other.pointsWin &&
        scanUpload == other.scanUpload &&
        scanScore == other.scanScore &&
        qrFail == other.qrFail &&
        generating == other.generating &&
        scoreQrCd == other.scoreQrCd &&
        historyTitle == other.historyTitle &&
        historyEmpty == other.historyEmpty &&
        historyColTime == other.historyColTime &&
        historyColMode == other.historyColMode &&
        historyColResult == other.historyColResult &&
        historyModePrize == other.historyModePrize &&
        historyModeMatch == other.historyModeMatch &&
        historyResultGrand == other.historyResultGrand &&
        historyResultSmall == other.historyResultSmall &&
        historyResultNoneExpired == other.historyResultNoneExpired &&
        historyResultNone == other.historyResultNone &&
        historyResultDash == other.historyResultDash &&
        historyRelativeJustNow == other.historyRelativeJustNow &&
        historyRelativeMinutes == other.historyRelativeMinutes &&
        historyRelativeHours == other.historyRelativeHours &&
        historyRelativeDays == other.historyRelativeDays &&
        historyLanes == other.historyLanes &&
        historyWinnerLine == other.historyWinnerLine &&
        historyDispenseOk == other.historyDispenseOk &&
        historyDispenseFail == other.historyDispenseFail &&
        vendMachineLabel == other.vendMachineLabel &&
        vendGrandReadonlyHint == other.vendGrandReadonlyHint)
}
