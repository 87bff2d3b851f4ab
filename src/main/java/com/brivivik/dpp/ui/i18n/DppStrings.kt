/*
 * Gives the kiosk's on-screen texts in three languages, and forLocale picks one prebuilt table per
 * DppLocale. Fixed texts are plain String fields. Texts that need a count, a player index, a time
 * or a game outcome are lambda fields or member lookups that build the text when a screen asks for
 * it. The companion builds the three tables once, reading the file's private constants and the
 * shared ScoreExamples list, so the ball counts, seconds and rod targets in the texts are set at
 * that point. Below the class, standalone per-locale formatters take their values as arguments.
 */
package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.data.PlayHistoryMode
import com.brivivik.dpp.data.PlayHistoryResult
import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode
import com.brivivik.dpp.ui.prize.PrizeKind
import com.brivivik.dpp.ui.prize.RoundEndReason

/** 各語系 UI 字串。 */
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
    val historyWinnerLine: (String, Int) -> String,
    val historyDispenseOk: String,
    val historyDispenseFail: String,
    /** 開機「開始測試 1 號機」倒數面板：機器標籤 */
    val vendMachineLabel: String,
    /** 開機「開始測試 1 號機」倒數面板：大獎不可手動出貨（只能本輪達標自動出） */
    val vendGrandReadonlyHint: String,
) {
    // UI strings for the attract, prize, match and history screens, the lookups that map
    // enums and durations to strings, and the helpers that build the Traditional Chinese
    // texts.

    fun prizeKindTitle(kind: PrizeKind): String = when (kind) {
        // The when has no else branch, so it must name every PrizeKind, and adding a kind stops
        // compilation until it gets a branch here. The text comes from whichever table this
        // instance is: Small returns prizeSmall, which is '獲得 小獎！' in ZhTw and 'Small prize!' in
        // En.
        PrizeKind.None -> prizeNone
        PrizeKind.Small -> prizeSmall
        PrizeKind.Grand -> prizeGrand
    }

    // Only TimeUp uses roundSeconds, passing it to the table's timeUp lambda. With 45, ZhTw gives
    // '剩餘 45s' and En gives '45s left'. MaxBalls and Manual return fixed fields and ignore the
    // number, so callers can pass any value for those reasons.
    fun endReasonHint(reason: RoundEndReason, roundSeconds: Int): String = when (reason) {
        RoundEndReason.TimeUp -> timeUp(roundSeconds)
        // endMaxBalls needs no argument because the ball total was written into it when the table
        // was built: PrizeBallsPerLane 1 × PrizeLaneCount 5 gives '你灌進了，5 球' in ZhTw.
        RoundEndReason.MaxBalls -> endMaxBalls
        RoundEndReason.Manual -> endManual
    }

    // Chooses the mode column text for one stored history row. The when is exhaustive with no
    // else, so a new PlayHistoryMode must be given a text here before the code compiles.
    fun historyModeLabel(mode: PlayHistoryMode): String = when (mode) {
        PlayHistoryMode.Prize -> historyModePrize
        PlayHistoryMode.Match -> historyModeMatch
    }

    // Dash maps to the same em dash in all three tables and marks a row that has no result text.
    // NoneExpired and None are kept as separate texts, so a round that ran out of time reads
    // differently from a plain miss.
    fun historyResultLabel(result: PlayHistoryResult): String = when (result) {
        PlayHistoryResult.Grand -> historyResultGrand
        PlayHistoryResult.Small -> historyResultSmall
        PlayHistoryResult.NoneExpired -> historyResultNoneExpired
        PlayHistoryResult.None -> historyResultNone
        PlayHistoryResult.Dash -> historyResultDash
    }

    // Elapsed time is clamped at zero, so a timestamp in the future reads as "just now".
    fun historyRelative(nowMs: Long, thenMs: Long): String {
        // Integer division cuts the difference to whole seconds, so 59,999 ms counts as 59 s and
        // still reads as just now. Every later branch also truncates and never rounds up.
        val elapsedSec = (nowMs - thenMs).coerceAtLeast(0L) / 1000L
        if (elapsedSec < 60L) {
            return historyRelativeJustNow
        }
        // From 60 s up to 3,599 s the text counts whole minutes: 3,599 / 60 = 59, which gives '59
        // 分鐘前' in ZhTw. One more second moves the row to the hours branch.
        if (elapsedSec < 3600L) {
            // coerceAtLeast(1) keeps the shown count from ever reading zero. elapsedSec is at
            // least 60 at this point, so the quotient is already 1 or more when it reaches this
            // line.
            return historyRelativeMinutes((elapsedSec / 60L).toInt().coerceAtLeast(1))
        }
        // A gap of 90 minutes (5,400 s) lands here: 5,400 / 3,600 = 1, so the text says 1 hour
        // ago, not 1.5 hours.
        if (elapsedSec < 86400L) {
            return historyRelativeHours((elapsedSec / 3600L).toInt().coerceAtLeast(1))
        }
        // Every gap of 86,400 s or more is shown in days, with no step for weeks, months or years.
        // Ten days is 864,000 / 86,400 = 10.
        return historyRelativeDays((elapsedSec / 86400L).toInt().coerceAtLeast(1))
    }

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

    // The three tables are private vals of the companion. They are created once when the companion
    // initializes, so every call for the same locale returns the same shared instance and never
    // builds a new one.
    companion object {
        // The when has no else branch, so a new DppLocale entry fails compilation until this line
        // maps it to a table.
        fun forLocale(locale: DppLocale): DppStrings =
            when (locale) {
                DppLocale.ZH_TW -> ZhTw
                DppLocale.ZH_CN -> ZhCn
                DppLocale.EN -> En
            }

        // The constructor parameters have no defaults, so this call must pass every key. Its
        // templates read the file's top-level constants while the companion initializes:
        // prizeFeeSubline becomes '完成 5 球' from 1 × 5. The idle and round seconds come from the
        // DppPreferences DEFAULT_ constants, which are inlined when the code compiles, not read at
        // run time.
        private val ZhTw = DppStrings(
            brandEyebrow = "Premium Entertainment",
            brandTitle = "頂尖娛樂場",
            splashBooting = "系統啟動中…",
            homeSubtitle = "請選擇遊戲模式",
            prizeMode = "夾娃娃抽卡車 抽大獎",
            prizeModeEn = "PRIZE",
            prizeModeDesc = "一輪限時，完成 5 顆夾取出禮物棒。集滿 5 支即可連續再轉一輪！",
            prizeModeFee = "限時趣味抽獎",
            matchMode = "捕魚遊戲機 對戰高分數",
            matchModeEn = "MATCH",
            matchModeDesc = "多輪依序輪到本機，最高分者獲獎；全員皆有分，150 分以上有機會獲得獎品。",
            matchModePlayers = "輪流計分 · 選擇玩家人數",
            coinsInsertedTitle = "目前已有投幣，即刻開始",
            coinsInsertedHint = "未投滿 %d 次投幣數 · 投一次幣即可遊玩",
            attractFee = "φ = 啟動",
            attractTap = "觸碰螢幕開始遊戲",
            attractHowToTitle = "遊戲說明",
            attractLaneFiveBalls = { t -> "$t · 一次得 5 個球" },
            attractAllLanesRule = "各軌夾滿 5 球 集滿 5 支即可獲得大獎",
            attractSmallRule = "達標前每 5 球抽 1 支，最多抽 6 支",
            attractWinsGrand = "在 $AttractTimeSeconds 秒內抽到${AttractStrongTarget}支才能得大獎",
            attractWinsSmall = "5包衛生紙，領到算賺到．沒領到也沒差",
            attractVendingFallback = "達標後會在旁暫停約 15 秒，它肯定會吐出來！",
            settingsCd = "設定",
            passwordTitle = "請輸入密碼",
            passwordLabel = "密碼",
            passwordWrong = "密碼錯誤",
            confirm = "確認",
            cancel = "取消",
            backHome = "回首頁",
            howto = "說明",
            backCoin = "退幣",
            close = "關閉",
            tapToClose = "點擊畫面可關閉",
            phonePay = "用手機投幣，更輕鬆",
            scanToPay = "請用手機稍微掃一下",
            insertCoin = "投幣",
            coinsProgress = { inserted, required -> "$inserted/$required 次投幣數" },
            starting = "開始",
            coinsNeedMore = { remaining -> "還差 $remaining 次投幣數" },
            coinsReady = "OK",
            payQrCd = "支付 QR",
            prizeFeeHeadline = "僅需 1 次投幣數",
            prizeFeeSubline = "完成 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            matchModePlayersLabel = { players -> "${players}人玩" },
            matchFeeHeadline = { coins -> "僅需 $coins 次投幣數" },
            matchFeeSubline = { rounds -> "輪流計分 每人 $rounds 輪" },
            reselectPlayers = "人數重選",
            gameRules = "遊戲規則",
            prizeHowtoLead = "一輪限時，完成 ${PrizeBallsPerLane * PrizeLaneCount} 球，出貨 1 原子筆。集滿 5 支即可連續再轉一輪！",
            prizeHowtoSub = "中途灌籃或閒置達 ${IdleEndSeconds} 秒將提前結束；剩餘時間城市背景會逐步變暗。",
            prizeMapLead = "集滿 5 支即可連續再轉一輪！",
            prizeMapSub = "滿 ${PrizeBallsPerLane * PrizeLaneCount} 球後本輪結束、依積分發獎。",
            prizeMapLaneRule = { lane -> "針對$lane，一次得5個球" },
            prizeMapAllRule = "各軌夾滿 ${PrizeBallsPerLane} 球 達標即抽大獎",
            prizeMapSmallHint = "未達標也保底 1 支原子筆（上限 6 支）。",
            smallPrize = "小獎",
            smallPrizeRule = "出貨 1 支原子筆",
            grandPrize = "大獎",
            grandPrizeRule = "桌上大大包零食禮盒",
            matchHowtoLead = "3 軌×2 球，每軌 2 球 = 6 球為 1 輪；多輪依序輪到本機。",
            matchHowtoSub = "各軌依距離計分；全員玩完才會出分。最高分者獲當輪獎品。",
            scoringRules = "積分規則",
            scoreExamples = ScoreExamples,
            selectPlayers = "請選擇人數",
            selectPlayersHint = "選擇後即開始玩",
            practice = "練習模式",
            match = "對戰模式",
            playersN = { n -> "$n 人玩" },
            playing = "遊玩中",
            timeUp = { s -> "剩餘 ${s}s" },
            ballsFull = "已滿 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            roundEnded = "一輪已結束",
            timeLeft = "剩餘時間",
            seconds = "秒",
            balls = "顆",
            endExit = "EXIT",
            endShort = "結束",
            prizeNone = "這次沒抽中，謝謝遊玩！",
            prizeSmall = "獲得 小獎！",
            prizeGrand = "獲得 大獎！",
            endMaxBalls = "你灌進了，${PrizeBallsPerLane * PrizeLaneCount} 球",
            endManual = "你已停止操作，直接提前結算。",
            keepTrying = "本輪達標，小獎 1 支原子筆已出貨。繼續嘗試會有大獎機會，且可連續再轉一輪！",
            preparingDispense = "準備中，請稍候",
            retryNextRod = "再試一輪，大獎就你的！",
            dispensing = "出貨中",
            dispenseOk = "已判定抽中，抽大獎機出貨成功",
            dispenseFailStaff = "判定抽中，自動出貨失敗，請通知店員",
            gameResult = "遊玩結果",
            tapContinue = "觸碰繼續",
            endHintContinue = { hint -> "觸碰繼續 · $hint 退場" },
            dispenseFailed = "出貨失敗",
            askStaff = "請找店員協助",
            tapScreenContinue = "觸碰螢幕繼續遊戲",
            betterNextTime = "好可惜，下次再接再厲",
            takeGiftRod = "拿取禮物棒",
            tapOrCoin = "點下面或即刻投幣，可再轉一次",
            takePrize = "拿走獎品",
            thanksPlay = "抽中了呢！禮物棒可以帶走",
            tapOrCoinContinue = "點下面或投幣，繼續下一輪",
            pleaseTake = "請即刻拿取",
            dispensingShort = "處理中",
            prizeDetail = { code ->
                when (code) {
                    // Both grand codes share one text. The player is told a grand prize went out,
                    // but not which pattern won it.
                    PrizeDetailCode.GrandLane5, PrizeDetailCode.GrandAllLanes -> "大獎已派發"
                    PrizeDetailCode.SmallLane4 -> "未達大獎分數，發放小獎"
                    PrizeDetailCode.SmallConsec4 -> "未達成三軌成就，發放小獎"
                    // This code gets its own branch apart from the two single small codes, so it
                    // keeps its own line even though the outcome is also a small prize.
                    PrizeDetailCode.SmallLane4AndConsec ->
                        "達成三軌成就但大獎未派發，發放小獎"
                    // None is the only code here that names no prize at all.
                    PrizeDetailCode.None -> "未獲得禮物棒"
                }
            },
            giftRodShort = { rod -> "禮物棒 ${rod}支" },
            giftRodPos = { n -> "禮物棒 第${n}支" },
            matchRoundHeader = { round -> "每人 ${round} 輪 · 最高分者獲當輪獎品" },
            playerBalls = { summary, remaining, total ->
                "$summary　·　${ClawUiStrings.BALLS_LEFT}$remaining/$total"
            },
            endPass = "落幕",
            nowPlaying = "正在進行中…",
            perfect = "完美",
            fullScore = "滿分",
            perfectHint = "全軌入籃．獲得支付 QRCode",
            playerFallback = "玩家",
            playerCol = "玩家",
            roundN = { round -> "第${round}輪" },
            total = "總分",
            playerName = { pi -> "玩家${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    // Lane5 is the only kind with its own hint. The six kinds from AllLanes down
                    // to OneOne share one text and Zero has its own, so this hint tells only full,
                    // partial or none. The point values are shown by the ScoreExamples list and
                    // the ScoreKind formatters.
                    MatchScoreKind.Lane5 -> "達成滿分"
                    MatchScoreKind.AllLanes, MatchScoreKind.Lane4, MatchScoreKind.Consec4,
                    MatchScoreKind.ThreeOnes, MatchScoreKind.TwoOnes, MatchScoreKind.OneOne -> "僅達成軌道積分"
                    MatchScoreKind.Zero -> "軌道積分為 0"
                }
            },
            practiceEnded = "練習結束",
            matchEnded = "遊戲結束",
            awardCountdown = { s -> "可關閉・${s}s" },
            practiceScoreNoRank = "分數未列入全球排行。",
            pointsWin = "累積分數即送禮物棒",
            scanUpload = "掃碼與上傳獎品",
            scanScore = "結算出貨・掃碼回傳",
            qrFail = "QR 生成失敗",
            generating = "生成中…",
            scoreQrCd = "結算出貨分數 QRCode",
            historyTitle = "遊戲記錄",
            historyEmpty = "目前尚無遊戲記錄",
            historyColTime = "時間",
            historyColMode = "遊戲模式",
            historyColResult = "遊戲結果",
            historyModePrize = "抽卡車",
            historyModeMatch = "計分賽",
            historyResultGrand = "大獎",
            historyResultSmall = "小獎",
            historyResultNoneExpired = "時間到，沒抽中",
            historyResultNone = "沒抽中",
            historyResultDash = "—",
            historyRelativeJustNow = "剛才",
            historyRelativeMinutes = { n -> "$n 分鐘前" },
            historyRelativeHours = { n -> "${n} 小時前" },
            historyRelativeDays = { n -> "$n 天前" },
            historyLanes = { lanes -> "軌$lanes" },
            historyWinnerLine = { name, score -> "冠${name}・${score}分" },
            historyDispenseOk = "出貨結果：抽大獎機出貨成功",
            historyDispenseFail = "出貨結果：自動出貨失敗，已通知店員",
            vendMachineLabel = "1 號機",
            // 全螢幕開始：告知不可手動出貨、只能本輪達標自動出
            vendGrandReadonlyHint = "此機大獎不可手動出貨！",
        )

        // The same keys as ZhTw, in Simplified characters, reading the same constants and the same
        // ScoreExamples list. A key added to the constructor must be passed here as well, because
        // no parameter has a default value.
        private val ZhCn = DppStrings(
            brandEyebrow = "Premium Entertainment",
            brandTitle = "顶尖娱乐场",
            splashBooting = "系统启动中…",
            homeSubtitle = "请选择游戏模式",
            prizeMode = "夹娃娃抽卡车 抽大奖",
            prizeModeEn = "PRIZE",
            prizeModeDesc = "一轮限时，完成 5 颗夹取出礼物棒。集满 5 支即可连续再转一轮！",
            prizeModeFee = "限时趣味抽奖",
            matchMode = "捕鱼游戏机 对战高分",
            matchModeEn = "MATCH",
            matchModeDesc = "多轮依序轮到本机，最高分者获奖；全员皆有分，150 分以上有机会获得奖品。",
            matchModePlayers = "轮流计分 · 选择玩家人数",
            coinsInsertedTitle = "当前已有投币，即刻开始",
            coinsInsertedHint = "未投满 %d 次投币数 · 投一次币即可游玩",
            attractFee = "φ = 启动",
            attractTap = "触碰屏幕开始游戏",
            attractHowToTitle = "游戏说明",
            attractLaneFiveBalls = { t -> "$t · 一次得 5 个球" },
            attractAllLanesRule = "各轨夹满 5 球 集满 5 支即可获得大奖",
            attractSmallRule = "达标前每 5 球抽 1 支，最多抽 6 支",
            attractWinsGrand = "在 $AttractTimeSeconds 秒内抽到 $AttractStrongTarget 支才能得大奖",
            attractWinsSmall = "5包卫生纸，领到算赚到．没领到也没差",
            attractVendingFallback = "达标后会在旁暂停约 15 秒，它肯定会吐出来！",
            settingsCd = "设置",
            passwordTitle = "请输入密码",
            passwordLabel = "密码",
            passwordWrong = "密码错误",
            confirm = "确认",
            cancel = "取消",
            backHome = "回首页",
            howto = "说明",
            backCoin = "退币",
            close = "关闭",
            tapToClose = "点击画面可关闭",
            phonePay = "用手机投币，更轻松",
            scanToPay = "请用手机稍微扫一下",
            insertCoin = "投币",
            coinsProgress = { inserted, required -> "$inserted/$required 次投币数" },
            starting = "开始",
            coinsNeedMore = { remaining -> "还差 $remaining 次投币数" },
            coinsReady = "OK",
            payQrCd = "支付 QR",
            prizeFeeHeadline = "仅需 1 次投币数",
            prizeFeeSubline = "完成 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            matchModePlayersLabel = { players -> "${players}人玩" },
            matchFeeHeadline = { coins -> "仅需 $coins 次投币数" },
            matchFeeSubline = { rounds -> "轮流计分 每人 $rounds 轮" },
            reselectPlayers = "人数重选",
            gameRules = "游戏规则",
            prizeHowtoLead = "一轮限时，完成 ${PrizeBallsPerLane * PrizeLaneCount} 球，出货 1 原子笔。集满 5 支即可连续再转一轮！",
            prizeHowtoSub = "中途灌篮或闲置达 $IdleEndSeconds 秒将提前结束；剩余时间城市背景会逐步变暗。",
            prizeMapLead = "集满 5 支即可连续再转一轮！",
            prizeMapSub = "满 ${PrizeBallsPerLane * PrizeLaneCount} 球后本轮结束、依积分发奖。",
            prizeMapLaneRule = { lane -> "针对$lane，一次得5个球" },
            prizeMapAllRule = "各轨夹满 $PrizeBallsPerLane 球 达标即抽大奖",
            prizeMapSmallHint = "未达标也保底 1 支原子笔（上限 6 支）。",
            smallPrize = "小奖",
            smallPrizeRule = "出货 1 支原子笔",
            grandPrize = "大奖",
            grandPrizeRule = "桌上大大包零食礼盒",
            matchHowtoLead = "3 轨×2 球，每轨 2 球 = 6 球为 1 轮；多轮依序轮到本机。",
            matchHowtoSub = "各轨依距离计分；全员玩完才会出分。最高分者获当轮奖品。",
            scoringRules = "积分规则",
            scoreExamples = ScoreExamples,
            selectPlayers = "请选择人数",
            selectPlayersHint = "选择后即开始玩",
            practice = "练习模式",
            match = "对战模式",
            playersN = { n -> "$n 人玩" },
            playing = "游玩中",
            timeUp = { s -> "剩余 ${s}s" },
            ballsFull = "已满 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            roundEnded = "本轮已结束",
            timeLeft = "剩余时间",
            seconds = "秒",
            balls = "颗",
            endExit = "EXIT",
            endShort = "结束",
            prizeNone = "这次没抽中，谢谢游玩！",
            prizeSmall = "获得 小奖！",
            prizeGrand = "获得 大奖！",
            endMaxBalls = "你灌进了，${PrizeBallsPerLane * PrizeLaneCount} 球",
            endManual = "你已停止操作，直接提前结算。",
            keepTrying = "本轮达标，小奖 1 支原子笔已出货。继续尝试会有大奖机会，且可连续再转一轮！",
            preparingDispense = "准备中，请稍候",
            retryNextRod = "再试一轮，大奖就你的！",
            dispensing = "出货中",
            dispenseOk = "已判定抽中，抽大奖机出货成功",
            dispenseFailStaff = "判定抽中，自动出货失败，请通知店员",
            gameResult = "游玩结果",
            tapContinue = "触碰继续",
            endHintContinue = { hint -> "触碰继续 · $hint 退场" },
            dispenseFailed = "出货失败",
            askStaff = "请找店员协助",
            tapScreenContinue = "触碰屏幕继续游戏",
            betterNextTime = "好可惜，下次再接再厉",
            takeGiftRod = "拿取礼物棒",
            tapOrCoin = "点下面或即刻投币，可再转一次",
            takePrize = "拿走奖品",
            thanksPlay = "抽中了呢！礼物棒可以带走",
            tapOrCoinContinue = "点下面或投币，继续下一轮",
            pleaseTake = "请即刻拿取",
            dispensingShort = "处理中",
            prizeDetail = { code ->
                when (code) {
                    // As in ZhTw, the two grand codes collapse into one text.
                    PrizeDetailCode.GrandLane5, PrizeDetailCode.GrandAllLanes -> "大奖已派发"
                    PrizeDetailCode.SmallLane4 -> "未达大奖分数，发放小奖"
                    PrizeDetailCode.SmallConsec4 -> "未达成三轨成就，发放小奖"
                    PrizeDetailCode.SmallLane4AndConsec ->
                        "达成三轨成就但大奖未派发，发放小奖"
                    PrizeDetailCode.None -> "未获得礼物棒"
                }
            },
            giftRodShort = { rod -> "礼物棒 ${rod}支" },
            giftRodPos = { n -> "礼物棒 第${n}支" },
            matchRoundHeader = { round -> "每人 ${round} 轮 · 最高分者获当轮奖品" },
            playerBalls = { summary, remaining, total ->
                "$summary　·　${ClawUiStrings.BALLS_LEFT}$remaining/$total"
            },
            endPass = "落幕",
            nowPlaying = "正在进行中…",
            perfect = "完美",
            fullScore = "满分",
            perfectHint = "全轨入篮．获得支付 QRCode",
            playerFallback = "玩家",
            playerCol = "玩家",
            roundN = { round -> "第${round}轮" },
            total = "总分",
            playerName = { pi -> "玩家${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    // As in ZhTw, six scoring kinds share the lane-score hint and only Lane5 and
                    // Zero have their own.
                    MatchScoreKind.Lane5 -> "达成满分"
                    MatchScoreKind.AllLanes, MatchScoreKind.Lane4, MatchScoreKind.Consec4,
                    MatchScoreKind.ThreeOnes, MatchScoreKind.TwoOnes, MatchScoreKind.OneOne -> "仅达成轨道积分"
                    MatchScoreKind.Zero -> "轨道积分为 0"
                }
            },
            practiceEnded = "练习结束",
            matchEnded = "游戏结束",
            awardCountdown = { s -> "可关闭・${s}s" },
            practiceScoreNoRank = "分数未列入全球排行。",
            pointsWin = "累积分数即送礼物棒",
            scanUpload = "扫码与上传奖品",
            scanScore = "结算出货・扫码回传",
            qrFail = "QR 生成失败",
            generating = "生成中…",
            scoreQrCd = "结算出货分数 QRCode",
            historyTitle = "游戏记录",
            historyEmpty = "目前尚无游戏记录",
            historyColTime = "时间",
            historyColMode = "游戏模式",
            historyColResult = "游戏结果",
            historyModePrize = "抽卡车",
            historyModeMatch = "计分赛",
            historyResultGrand = "大奖",
            historyResultSmall = "小奖",
            historyResultNoneExpired = "时间到，没抽中",
            historyResultNone = "没抽中",
            historyResultDash = "—",
            historyRelativeJustNow = "刚才",
            historyRelativeMinutes = { n -> "$n 分钟前" },
            historyRelativeHours = { n -> "${n} 小时前" },
            historyRelativeDays = { n -> "$n 天前" },
            historyLanes = { lanes -> "轨$lanes" },
            historyWinnerLine = { name, score -> "冠${name}・${score}分" },
            historyDispenseOk = "出货结果：抽大奖机出货成功",
            historyDispenseFail = "出货结果：自动出货失败，已通知店员",
            vendMachineLabel = "1 号机",
            // 全屏开始：告知不可手动出货、只能本轮达标自动出
            vendGrandReadonlyHint = "此机大奖不可手动出货！",
        )

        // Several En values are computed from constants rather than written out. matchHowtoLead
        // sums the values of MatchBallsPerLaneMap (5 lanes × 1 ball = 5, so '5 balls / round').
        // prizeModeDesc, prizeHowtoLead and prizeMapLead read AttractStrongTarget for the rod
        // count.
        private val En = DppStrings(
            brandEyebrow = "PREMIUM ENTERTAINMENT",
            brandTitle = "PERFECT GAMES",
            splashBooting = "Booting…",
            homeSubtitle = "Select game mode",
            prizeMode = "Prize Claw Truck",
            prizeModeEn = "PRIZE",
            prizeModeDesc = "One (timed) round of ${PrizeBallsPerLane * PrizeLaneCount} balls. Collect ${AttractStrongTarget} gift rods in a row for a repeat round!",
            prizeModeFee = "Timed prize claw",
            matchMode = "Fish Table",
            matchModeEn = "MATCH",
            matchModeDesc = "Play in turn, highest score wins. Every player scores; 150+ unlock prizes.",
            matchModePlayers = "Scores in turn · Choose players",
            coinsInsertedTitle = "Coins inserted — start now",
            coinsInsertedHint = "$matchCoinCost coins needed · $matchInsertedCountFooter means you already have it",
            attractFee = "φ = Start",
            attractTap = "Touch to start",
            attractHowToTitle = "Anime Paw Challenge",
            attractLaneFiveBalls = { t -> "$t · Get 5 in one shot" },
            attractAllLanesRule = "Complete ${PrizeBallsPerLane * PrizeLaneCount} balls = 1 round",
            attractSmallRule = "Stop early → stationery",
            attractWinsGrand = "$AttractStrongTarget ${ClawUiStrings.ROD_ICON} grand",
            attractWinsSmall = "5-pack tissue paper — have and not have",
            attractVendingFallback = "Reach the target, keep trying",
            settingsCd = "Settings",
            passwordTitle = "Enter password",
            passwordLabel = "Password",
            passwordWrong = "Wrong password",
            confirm = "Confirm",
            cancel = "Cancel",
            backHome = "Home",
            howto = "How to play",
            backCoin = "Refund",
            close = "Close",
            tapToClose = "Tap anywhere to close",
            phonePay = "Insert coins with your phone",
            scanToPay = "Scan with phone",
            insertCoin = "Coins",
            coinsProgress = { inserted, required -> "$inserted/$required coins" },
            starting = "Starting",
            coinsNeedMore = { remaining -> "Need $remaining coins" },
            coinsReady = "OK",
            payQrCd = "Pay QR",
            prizeFeeHeadline = "Needs 1 coin",
            prizeFeeSubline = "${PrizeBallsPerLane * PrizeLaneCount} balls",
            matchModePlayersLabel = { players -> "$players players" },
            matchFeeHeadline = { coins -> "$coins coins" },
            matchFeeSubline = { rounds -> "Turn-based · $rounds rounds each" },
            reselectPlayers = "Change players",
            gameRules = "Rules",
            prizeHowtoLead = "One (timed) round of ${PrizeBallsPerLane * PrizeLaneCount} balls. Collect ${AttractStrongTarget} gift rods in a row for a repeat round!",
            prizeHowtoSub = "End early / idle ${IdleEndSeconds}s. Uniform end rule.",
            prizeMapLead = "Collect ${AttractStrongTarget} gift rods in a row for a repeat round!",
            prizeMapSub = "Settle when ${PrizeBallsPerLane * PrizeLaneCount} balls end.",
            prizeMapLaneRule = { lane -> "$lane+, Max 5 balls at once" },
            prizeMapAllRule = "Complete $PrizeBallsPerLane drops per lane → grand prize",
            prizeMapSmallHint = "If not completed, you still get 1 stationery pen (max 6)",
            smallPrize = "Small prize",
            smallPrizeRule = "1 stationery pen",
            grandPrize = "Grand prize",
            grandPrizeRule = "Top snack gift box",
            matchHowtoLead = "${MatchBallsPerLaneMap.values.sum()} balls / round. Every player gets points; skip-round scores keep counting. Highest score wins the round prize.",
            matchHowtoSub = "Flat depth per lane. MISS = -5.",
            scoringRules = "Scoring",
            scoreExamples = ScoreExamples,
            selectPlayers = "Choose players",
            selectPlayersHint = "Tap to start",
            practice = "Practice",
            match = "Match",
            playersN = { n -> "$n players" },
            playing = "Playing",
            timeUp = { s -> "${s}s left" },
            ballsFull = "${PrizeBallsPerLane * PrizeLaneCount} balls in",
            roundEnded = "Round ended",
            timeLeft = "Time left",
            seconds = "s",
            balls = "b",
            endExit = "EXIT",
            endShort = "End",
            prizeNone = "Nothing this round, but you still get 1 stationery pen!",
            prizeSmall = "Small prize!",
            prizeGrand = "Grand prize!",
            endMaxBalls = "You got ${PrizeBallsPerLane * PrizeLaneCount} balls in",
            endManual = "You ended manually.",
            keepTrying = "Target hit, small prize dispensed. Keep trying for the grand prize!",
            preparingDispense = "Preparing…",
            retryNextRod = "Try again for the grand prize!",
            dispensing = "Dispensing",
            dispenseOk = "Grand prize machine dispensing OK",
            dispenseFailStaff = "Out of stock, staff notified",
            gameResult = "Result",
            tapContinue = "Tap to continue",
            endHintContinue = { hint -> "Tap to continue · $hint" },
            dispenseFailed = "Dispense failed",
            askStaff = "Please ask staff",
            tapScreenContinue = "Tap to continue",
            betterNextTime = "Close! Try again",
            takeGiftRod = "Take your rod",
            tapOrCoin = "Tap below or insert a coin to repeat",
            takePrize = "Take your prize",
            thanksPlay = "You won! Take your gift rod",
            tapOrCoinContinue = "Tap below or insert a coin to continue",
            pleaseTake = "Please take it now",
            dispensingShort = "Processing",
            prizeDetail = { code ->
                when (code) {
                    // The two grand codes share one English text, as in the Chinese tables.
                    PrizeDetailCode.GrandLane5, PrizeDetailCode.GrandAllLanes -> "Grand prize dispensed"
                    PrizeDetailCode.SmallLane4 -> "Small prize (score below grand contact)"
                    PrizeDetailCode.SmallConsec4 -> "Small prize (not all lanes complete)"
                    PrizeDetailCode.SmallLane4AndConsec ->
                        "Small prize (grand prize already awarded)"
                    PrizeDetailCode.None -> "No gift rod"
                }
            },
            giftRodShort = { rod -> "Gift rod $rod" },
            giftRodPos = { n -> "Gift rod #$n" },
            matchRoundHeader = { round -> "$round rounds each · highest score wins" },
            playerBalls = { summary, remaining, total ->
                "$summary  ·  ${ClawUiStrings.BALLS_LEFT}$remaining/$total"
            },
            endPass = "Next",
            nowPlaying = "Now playing…",
            perfect = "PERFECT",
            fullScore = "FULL",
            perfectHint = "All lanes cleared — scan QR for your reward",
            playerFallback = "Player",
            playerCol = "Player",
            roundN = { round -> "Round $round" },
            total = "Total",
            playerName = { pi -> "Player ${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    MatchScoreKind.Lane5 -> "Full score"
                    // The same grouping as the Chinese tables: six kinds give 'Lane score only',
                    // and only Lane5 and Zero differ.
                    MatchScoreKind.AllLanes, MatchScoreKind.Lane4, MatchScoreKind.Consec4,
                    MatchScoreKind.ThreeOnes, MatchScoreKind.TwoOnes, MatchScoreKind.OneOne -> "Lane score only"
                    MatchScoreKind.Zero -> "Zero lane score"
                }
            },
            practiceEnded = "Practice over",
            matchEnded = "Match over",
            awardCountdown = { s -> "${s}s" },
            practiceScoreNoRank = "Practice score is not global.",
            pointsWin = "",
            scanUpload = "Scan & claim",
            scanScore = "To register your score",
            qrFail = "Could not generate QR",
            generating = "Generating…",
            scoreQrCd = "Score QR code",
            historyTitle = "Play History",
            historyEmpty = "No play history yet",
            historyColTime = "Time",
            historyColMode = "Mode",
            historyColResult = "Result",
            historyModePrize = "Claw Truck",
            historyModeMatch = "Match",
            historyResultGrand = "Grand Prize",
            historyResultSmall = "Small Prize",
            historyResultNoneExpired = "Time Up, No Prize",
            historyResultNone = "No Prize",
            historyResultDash = "—",
            historyRelativeJustNow = "Just now",
            historyRelativeMinutes = { n -> "${n}m ago" },
            historyRelativeHours = { n -> "${n}h ago" },
            historyRelativeDays = { n -> "${n}d ago" },
            historyLanes = { lanes -> "Lane $lanes" },
            historyWinnerLine = { name, score -> "Winner $name · $score pts" },
            historyDispenseOk = "Dispense: grand prize OK",
            historyDispenseFail = "Dispense: failed, staff notified",
            vendMachineLabel = "Machine 1",
            // fullscreen start: grand prize is readonly, only auto-dispenses on achievement
            vendGrandReadonlyHint = "Grand prize is readonly here.",
        )

        private fun zhTwLaneFiveBalls(i: Int): String = "球道 $i · 入 5 球"

        private fun zhTwCoinsProgress(a: Int, b: Int): String = "已投 $a / $b"

        private fun zhTwCoinsNeedMore(i: Int): String = "還需 $i 幣"

        private fun zhTwMatchModePlayersLabel(i: Int): String = "比賽模式 · ${i}人"

        private fun zhTwCoinsAmount(i: Int): String = "$i 幣"

        private fun zhTwMatchFeeSubline(i: Int): String = "每人 1 幣 · 共需 $i 幣"

        private fun zhTwPrizeMapLaneRule(i: Int): String = "道 $i 滿 5 球"

        private fun zhTwPlayersN(i: Int): String = "${i}人"

        private fun zhTwTimeUp(i: Int): String = "${i}秒時間到"

        private fun zhTwEndHintContinue(h: String): String = "$h · 點擊繼續"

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

        private fun zhTwMatchRoundHeader(i: Int): String = "練習 / 比賽 · 第 $i／3 局"
    }
}

// Counts that the locale tables read when they are built. Each value is the one the game's own
// code uses: PrizePlayScreen ends a round at 5 balls over 5 lanes (1 per lane fills every lane,
// the all-lanes grand prize), the round lasts DppPreferences.DEFAULT_PRIZE_ROUND_SEC, 5 gift rods
// in a row give the repeat round, and a match costs 1 coin per player.
private const val PrizeBallsPerLane = 1
/**
 * Every '… balls' text multiplies this by PrizeBallsPerLane, and it also sets the lane range
 * 1..PrizeLaneCount of MatchBallsPerLaneMap. Changing it changes the ball totals in all three
 * tables and the En match ball count together.
 */
private const val PrizeLaneCount = 5
/**
 * This is a const alias of a DppPreferences constant, so the value is inlined into prizeHowtoSub
 * in every table at compile time.
 */
private const val IdleEndSeconds = DppPreferences.DEFAULT_IDLE_ATTRACT_SEC
/**
 * Only the ZhTw and ZhCn attractWinsGrand texts interpolate this value. The En attractWinsGrand
 * shows just the rod count and an icon.
 */
private const val AttractTimeSeconds = DppPreferences.DEFAULT_PRIZE_ROUND_SEC
/**
 * The Chinese attractWinsGrand texts and the En texts about collecting rods in a row all read this
 * count. Changing it changes those texts, but not the Chinese prizeModeDesc or prizeMapLead, which
 * write 5 as literal text.
 */
private const val AttractStrongTarget = 5
/**
 * Only the En coinsInsertedHint reads this value, once directly and once through
 * matchInsertedCountFooter.
 */
private const val matchCoinCost = 1
/**
 * A string template made only of const values is itself a compile-time constant. With
 * matchCoinCost at 1 it is '1/1'.
 */
private const val matchInsertedCountFooter = "$matchCoinCost/$matchCoinCost"

// A match round is 5 balls over lanes 1..5, as MatchScoreboardScreen counts it.
private val MatchBallsPerLaneMap: Map<Int, Int> = (1..PrizeLaneCount).associateWith { PrizeBallsPerLane }

// The score examples, one per MatchRules outcome in the order evaluate checks them. Every locale
// shows this same list; MatchHowtoScreen shows the part of each title after the colon.
private val ScoreExamples: List<DppScoreExample> = listOf(
    DppScoreExample(30, "30分：單道 5 球", "同一球道落 5 球。"),
    DppScoreExample(20, "20分：五道皆有球", "五個球道各至少 1 球。"),
    DppScoreExample(15, "15分：單道 4 球", "同一球道落 4 球。"),
    DppScoreExample(10, "10分：連續 4 道", "相鄰四個球道皆有球。"),
    DppScoreExample(3, "3分：三道各 1 球", "恰好三個球道各落 1 球。"),
    DppScoreExample(2, "2分：兩道各 1 球", "恰好兩個球道各落 1 球。"),
    DppScoreExample(1, "1分：一道 1 球", "恰好一個球道落 1 球。"),
    DppScoreExample(0, "0分：其他", "未符合以上任一條件。")
)

/**
 * Parameterized DPP string builders, grouped per locale.
 *
 * All functions are module-internal and have no side effects: each maps its arguments to an
 * interpolated String deterministically.
 */
internal fun zhTwLane(lane: Int): String = "道 $lane · 入 5 球"
/**
 * Both parts arrive as text and are joined with one space, so the caller formats any numbers
 * first. ('已投', '2/3') gives '已投 2/3'.
 */
internal fun zhTwCoins(labelCoins: String, coinCount: String): String = "$labelCoins $coinCount"
/**
 * The missing amount is printed with no unit, so 2 gives '還需 2'.
 */
internal fun zhTwNeedMore(missing: Int): String = "還需 $missing"
internal fun zhTwMatchPlayers(players: Int): String = "比賽 · $players 人"
internal fun zhTwCoinCount(coins: Int): String = "$coins 幣"
/**
 * The per-player price is fixed text reading 1, and only the total is a parameter. Four players
 * needing 4 coins gives '每人 1 幣 · 共 4'.
 */
internal fun zhTwEachCoinTotal(total: Int): String = "每人 1 幣 · 共 $total"
internal fun zhTwLaneFull(lane: Int): String = "道 $lane 滿 5"
/**
 * This is a plain toString with no grouping separator and no unit, so 1200 gives '1200'.
 */
internal fun zhTwNumber(value: Int): String = value.toString()
/**
 * The seconds go first with an 's' suffix: 30 gives '30s 時間到'.
 */
internal fun zhTwTimeUp(seconds: Int): String = "${seconds}s 時間到"
internal fun zhTwTapToContinue(heading: String): String = "$heading · 點擊繼續"
internal fun zhTwRod(rod: Int): String = "桿$rod"
/**
 * A full-width slash separates the counts, so ('A', 3, 5) gives 'A · 3／5 球'.
 */
internal fun zhTwNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls／$total 球"
internal fun zhTwRound(round: Int): String = "第${round}局"
/**
 * player is printed as passed, with no offset, so 0 gives '玩家 0'. The playerName lambdas in the
 * tables add 1 to their index instead.
 */
internal fun zhTwPlayer(player: Int): String = "玩家 $player"
/**
 * The point values match the ScoreExamples list (30, 20, 15, 10, 3, 2, 1, 0). The when has no
 * else, so a new MatchScoreKind needs a branch and a point label here and in the zhCn and en
 * versions.
 */
internal fun zhTwScoreKind(kind: MatchScoreKind): String = when (kind) {
    MatchScoreKind.Lane5 -> "30分(單通道5球)"
    MatchScoreKind.AllLanes -> "20分(5通道有球)"
    MatchScoreKind.Lane4 -> "15分(單通道4球)"
    MatchScoreKind.Consec4 -> "10分(連續4通道)"
    MatchScoreKind.ThreeOnes -> "3分(三個通道一個球)"
    MatchScoreKind.TwoOnes -> "2分(兩個通道一個球)"
    MatchScoreKind.OneOne -> "1分(一個通道一個球)"
    MatchScoreKind.Zero -> "0分"
}
/**
 * The countdown seconds lead the text: 10 gives '10s · 點擊返回'.
 */
internal fun zhTwReturnSeconds(seconds: Int): String = "${seconds}s · 點擊返回"
/**
 * There is no space between the number and the unit, so 5 gives '5分鐘前'. The ZhTw table's
 * historyRelativeMinutes writes '5 分鐘前' instead.
 */
internal fun zhTwMinutesAgo(minutes: Int): String = "${minutes}分鐘前"
internal fun zhTwHoursAgo(hours: Int): String = "${hours}小時前"
internal fun zhTwDaysAgo(days: Int): String = "${days}天前"
/**
 * lanes arrives as text already formatted by the caller, and this function only puts the word for
 * lane in front of it.
 */
internal fun zhTwLanes(lanes: String): String = "球道 $lanes"
/**
 * ('A', 42) gives 'A · 42分'. The score is printed as given, and a negative score keeps its minus
 * sign.
 */
internal fun zhTwNamePoints(name: String, points: Int): String = "$name · ${points}分"

internal fun zhCnLane(lane: Int): String = "球道 $lane · 入 5 球"
/**
 * Unlike zhTwCoins, this version takes raw counts rather than text, so (2, 3) gives '已投 2 / 3'.
 */
internal fun zhCnCoins(inserted: Int, required: Int): String = "已投 $inserted / $required"
/**
 * The coin unit is included, so 2 gives '还需 2 币'.
 */
internal fun zhCnNeedMore(missing: Int): String = "还需 $missing 币"
internal fun zhCnMatchPlayers(players: Int): String = "比赛模式 · ${players}人"
internal fun zhCnCoinCount(coins: Int): String = "$coins 币"
/**
 * As in the zhTw version, only the total is a parameter, but this text ends with the coin unit: 4
 * gives '每人 1 币 · 共需 4 币'.
 */
internal fun zhCnEachCoinTotal(total: Int): String = "每人 1 币 · 共需 $total 币"
internal fun zhCnLaneFull(lane: Int): String = "道 $lane 满 5 球"
/**
 * The people counter is appended, so 3 gives '3人'. zhTwNumber and enNumber give bare digits for
 * the same value.
 */
internal fun zhCnNumber(value: Int): String = "${value}人"
internal fun zhCnTimeUp(seconds: Int): String = "${seconds}秒时间到"
internal fun zhCnTapToContinue(heading: String): String = "$heading · 点击继续"
/**
 * Each grand code has its own pattern text here, so the two grand codes can be told apart. The
 * combined small code joins the two small patterns with a full-width slash.
 */
internal fun zhCnPrizeDetail(code: PrizeDetailCode): String = when (code) {
    PrizeDetailCode.GrandLane5 -> "单道 5 球"
    PrizeDetailCode.GrandAllLanes -> "五道皆有球"
    PrizeDetailCode.SmallLane4AndConsec -> "单道 4 球／连续四道"
    PrizeDetailCode.SmallLane4 -> "单道 4 球"
    PrizeDetailCode.SmallConsec4 -> "连续四道有球"
    PrizeDetailCode.None -> "未达中奖条件"
}
internal fun zhCnRod(rod: Int): String = "杆$rod"
// Positions 1..5 map to a fixed label; anything else falls back to the lower right.
internal fun zhCnPosition(position: Int): String = when (position) {
    1 -> "左上"
    2 -> "中上"
    3 -> "右上"
    4 -> "左下"
    5 -> "中下"
    else -> "右下"
}
/**
 * Only the round is a parameter, and the total of 3 is fixed text. So 2 gives '练习 / 比赛 · 第 2／3 局'
 * whatever the real round count is.
 */
internal fun zhCnPracticeRound(round: Int): String = "练习 / 比赛 · 第 $round／3 局"
internal fun zhCnNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls／$total 球"
internal fun zhCnRound(round: Int): String = "第${round}局"
internal fun zhCnPlayer(player: Int): String = "玩家 $player"
/**
 * The same point values as zhTwScoreKind, in Simplified characters.
 */
internal fun zhCnScoreKind(kind: MatchScoreKind): String = when (kind) {
    MatchScoreKind.Lane5 -> "30分(单通道5球)"
    MatchScoreKind.AllLanes -> "20分(5通道有球)"
    MatchScoreKind.Lane4 -> "15分(单通道4球)"
    MatchScoreKind.Consec4 -> "10分(连续4通道)"
    MatchScoreKind.ThreeOnes -> "3分(三个通道一个球)"
    MatchScoreKind.TwoOnes -> "2分(两个通道一个球)"
    MatchScoreKind.OneOne -> "1分(一个通道一个球)"
    MatchScoreKind.Zero -> "0分"
}
internal fun zhCnReturnSeconds(seconds: Int): String = "${seconds}s · 点击返回"
/**
 * As in the zhTw versions, the number and unit are joined with no space, so 3 gives '3分钟前'.
 */
internal fun zhCnMinutesAgo(minutes: Int): String = "${minutes}分钟前"
internal fun zhCnHoursAgo(hours: Int): String = "${hours}小时前"
internal fun zhCnDaysAgo(days: Int): String = "${days}天前"
internal fun zhCnLanes(lanes: String): String = "球道 $lanes"
internal fun zhCnNamePoints(name: String, points: Int): String = "$name · ${points}分"

/**
 * The English formatters below mirror the Chinese sets. Their argument shapes follow the zhCn
 * ones, for example enCoins takes two Ints.
 */
internal fun enLane(lane: Int): String = "Lane $lane · 5 balls"
internal fun enCoins(inserted: Int, required: Int): String = "Coins $inserted / $required"
internal fun enNeedMore(missing: Int): String = "Need $missing more"
/**
 * The plural 's' is added for every count except exactly 1. So 1 gives 'Match · 1 player', while 0
 * and 2 give 'players'.
 */
internal fun enMatchPlayers(players: Int): String = "Match · $players player${if (players == 1) "" else "s"}"
/**
 * The same plural rule as enMatchPlayers: 1 gives '1 coin' and 3 gives '3 coins'.
 */
internal fun enCoinCount(coins: Int): String = "$coins coin${if (coins == 1) "" else "s"}"
/**
 * The per-player price is fixed text, so 4 gives '1 coin each · 4 total'.
 */
internal fun enEachCoinTotal(total: Int): String = "1 coin each · $total total"
internal fun enLaneFull(lane: Int): String = "Lane $lane full (5)"
internal fun enNumber(value: Int): String = value.toString()
internal fun enTimeUp(seconds: Int): String = "${seconds}s time up"
internal fun enTapToContinue(heading: String): String = "$heading · Tap to continue"
/**
 * Short pattern names, with a separate text for each code. Both grand codes stay distinct here,
 * unlike the shared 'Grand prize dispensed' text in the En table.
 */
internal fun enPrizeDetail(code: PrizeDetailCode): String = when (code) {
    PrizeDetailCode.GrandLane5 -> "5 in one lane"
    PrizeDetailCode.GrandAllLanes -> "All 5 lanes"
    PrizeDetailCode.SmallLane4AndConsec -> "4 in one / 4 consecutive"
    PrizeDetailCode.SmallLane4 -> "4 in one lane"
    PrizeDetailCode.SmallConsec4 -> "4 consecutive lanes"
    PrizeDetailCode.None -> "No winning pattern"
}
internal fun enRod(rod: Int): String = "Rod $rod"
// Positions 1..5 map to a fixed label; anything else falls back to the lower right.
internal fun enPosition(position: Int): String = when (position) {
    // The labels follow the same order as the Chinese positions: the top row left to right, then
    // the bottom row, with LR as the fallback.
    1 -> "UL"
    2 -> "UM"
    3 -> "UR"
    4 -> "LL"
    5 -> "LM"
    else -> "LR"
}
/**
 * The round total of 3 is fixed text, so 2 gives 'Practice / Match · Round 2 / 3'.
 */
internal fun enPracticeRound(round: Int): String = "Practice / Match · Round $round / 3"
internal fun enNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls / $total balls"
/**
 * A compact prefix with no space: 2 gives 'R2'. The En table's roundN gives 'Round 2'.
 */
internal fun enRound(round: Int): String = "R$round"
/**
 * As with zhTwPlayer, the number is printed with no offset: 1 gives 'Player 1'.
 */
internal fun enPlayer(player: Int): String = "Player $player"
/**
 * English point labels for each kind, with the same values as ScoreExamples. Zero gives just '0'
 * with no pattern text.
 */
internal fun enScoreKind(kind: MatchScoreKind): String = when (kind) {
    MatchScoreKind.Lane5 -> "30 (5 in one lane)"
    MatchScoreKind.AllLanes -> "20 (all lanes)"
    MatchScoreKind.Lane4 -> "15 (4 in one lane)"
    MatchScoreKind.Consec4 -> "10 (4 consecutive)"
    MatchScoreKind.ThreeOnes -> "3 (three singles)"
    MatchScoreKind.TwoOnes -> "2 (two singles)"
    MatchScoreKind.OneOne -> "1 (one single)"
    MatchScoreKind.Zero -> "0"
}
/**
 * 15 gives '15s · Tap to return'.
 */
internal fun enReturnSeconds(seconds: Int): String = "${seconds}s · Tap to return"
/**
 * Compact units with no space, as in the En table's history lambdas: 5 gives '5m ago'.
 */
internal fun enMinutesAgo(minutes: Int): String = "${minutes}m ago"
internal fun enHoursAgo(hours: Int): String = "${hours}h ago"
internal fun enDaysAgo(days: Int): String = "${days}d ago"
/**
 * The word 'Lanes' is always plural, however many lanes the passed text lists.
 */
internal fun enLanes(lanes: String): String = "Lanes $lanes"
/**
 * ('A', 42) gives 'A · 42 pts'. 'pts' stays plural for every score, including 1.
 */
internal fun enNamePoints(name: String, points: Int): String = "$name · $points pts"
