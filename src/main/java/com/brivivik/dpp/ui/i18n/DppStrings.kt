package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode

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
    // All three locale tables are vals in this companion, so each is built once, when the
    // companion is first used. Every string template inside them, such as the ball totals from
    // PrizeBallsPerLane * PrizeLaneCount, is evaluated at that moment and not again, so the text
    // keeps the values the constants had then.
    companion object {
        /**
         * Returns one shared instance per locale, so repeated calls for the same locale give the
         * same object and build nothing new. The when has no else branch, so adding a DppLocale
         * value stops compilation here until a table for it is built and mapped.
         */
        fun forLocale(locale: DppLocale): DppStrings =
            when (locale) {
                // ZH_TW and ZH_CN stay separate tables even though their entries mirror each other
                // one for one. One uses traditional characters and regional wording (設定), the
                // other simplified (设置).
                DppLocale.ZH_TW -> ZhTw
                DppLocale.ZH_CN -> ZhCn
                DppLocale.EN -> En
            }

        /**
         * Traditional Chinese table. coinsInsertedHint keeps a literal %d, so a caller has to
         * format it with a number before showing it. Several counts are written as plain digits
         * here and not read from constants: the 5 rods in prizeModeDesc and prizeMapLead, and 3
         * lanes × 2 balls = 6 in matchHowtoLead. Changing those constants leaves this text as it
         * is. Other counts are interpolated: ballsFull and endMaxBalls show PrizeBallsPerLane *
         * PrizeLaneCount, and prizeHowtoSub shows IdleEndSeconds. playerName takes a zero-based
         * index, so 0 gives 玩家1 and 2 gives 玩家3. coinsProgress takes inserted and required counts,
         * so (1, 3) gives "1/3 次投幣數". scoreExamples is the same ScoreExamples list in every
         * locale.
         */
        private val ZhTw = build(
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
            coinsProgress = { n, z -> "$n/$z 次投幣數" },
            starting = "開始",
            coinsNeedMore = { z -> "還差 $z 次投幣數" },
            coinsReady = "OK",
            payQrCd = "支付 QR",
            prizeFeeHeadline = "僅需 1 次投幣數",
            prizeFeeSubline = "完成 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            matchModePlayersLabel = { one -> "${one}人玩" },
            matchFeeHeadline = { z -> "僅需 $z 次投幣數" },
            matchFeeSubline = { one -> "輪流計分 每人 $one 輪" },
            reselectPlayers = "人數重選",
            gameRules = "遊戲規則",
            prizeHowtoLead = "一輪限時，完成 ${PrizeBallsPerLane * PrizeLaneCount} 球，出貨 1 原子筆。集滿 5 支即可連續再轉一輪！",
            prizeHowtoSub = "中途灌籃或閒置達 ${IdleEndSeconds} 秒將提前結束；剩餘時間城市背景會逐步變暗。",
            prizeMapLead = "集滿 5 支即可連續再轉一輪！",
            prizeMapSub = "滿 ${PrizeBallsPerLane * PrizeLaneCount} 球後本輪結束、依積分發獎。",
            prizeMapLaneRule = { six -> "針對$six，一次得5個球" },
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
            endHintContinue = { ex -> "觸碰繼續 · $ex 退場" },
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
                    // This when over PrizeDetailCode has no else branch, so adding a code fails to
                    // compile in all three tables until each one maps it.
                    PrizeDetailCode.GRAND_DISPENSED -> "大獎已派發"
                    PrizeDetailCode.SMALL_LOW_SCORE -> "未達大獎分數，發放小獎"
                    PrizeDetailCode.SMALL_LANE_INCOMPLETE -> "未達成三軌成就，發放小獎"
                    // This code still issues a small prize. The text tells the player the
                    // three-lane achievement was met but the grand prize was not dispensed.
                    PrizeDetailCode.SMALL_ACHIEVEMENT_MET_BUT_GRAND_BUSY ->
                        "達成三軌成就但大獎未派發，發放小獎"
                    // NONE_NO_BALL is the only code here that names no prize at all.
                    PrizeDetailCode.NONE_NO_BALL -> "未獲得禮物棒"
                }
            },
            giftRodShort = { one -> "禮物棒 ${one}支" },
            giftRodPos = { n -> "禮物棒 第${n}支" },
            matchRoundHeader = { one -> "每人 ${one} 輪 · 最高分者獲當輪獎品" },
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
            roundN = { one -> "第${one}輪" },
            total = "總分",
            playerName = { pi -> "玩家${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    // The when over MatchScoreKind also has no else branch, so every table has to
                    // give each kind its own text.
                    MatchScoreKind.PENALTY -> "電球懲罰"
                    MatchScoreKind.LANE_MET -> "達成滿分"
                    MatchScoreKind.LANE_ONLY -> "僅達成軌道積分"
                    MatchScoreKind.LANE_ZERO -> "軌道積分為 0"
                    // The round count is fixed at three in this text, not taken from a constant.
                    MatchScoreKind.DEPLETED -> "已遊玩三輪 球已打完"
                    MatchScoreKind.UNPROCESSED -> "尚未處理"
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
            historyLanes = { abc -> "軌$abc" },
            historyWinnerLine = { name, score -> "冠${name}・$score分" },
            historyDispenseOk = "出貨結果：抽大獎機出貨成功",
            historyDispenseFail = "出貨結果：自動出貨失敗，已通知店員",
            vendMachineLabel = "1 號機",
            // 全螢幕開始：告知不可手動出貨、只能本輪達標自動出
            vendGrandReadonlyHint = "此機大獎不可手動出貨！",
        )

        /**
         * Simplified Chinese table. It mirrors ZhTw entry for entry, so a wording change in one
         * normally needs the same change here. The same rules apply: coinsInsertedHint keeps a
         * literal %d for the caller to fill, several counts are plain digits, and playerName is
         * zero-based (0 gives 玩家1). playerBalls, like ZhTw, puts full-width spaces around the dot
         * and prefixes the remaining count with ClawUiStrings.BALLS_LEFT, which is shared and not
         * translated.
         */
        private val ZhCn = build(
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
            coinsProgress = { n, z -> "$n/$z 次投币数" },
            starting = "开始",
            coinsNeedMore = { z -> "还差 $z 次投币数" },
            coinsReady = "OK",
            payQrCd = "支付 QR",
            prizeFeeHeadline = "仅需 1 次投币数",
            prizeFeeSubline = "完成 ${PrizeBallsPerLane * PrizeLaneCount} 球",
            matchModePlayersLabel = { one -> "${one}人玩" },
            matchFeeHeadline = { z -> "仅需 $z 次投币数" },
            matchFeeSubline = { one -> "轮流计分 每人 $one 轮" },
            reselectPlayers = "人数重选",
            gameRules = "游戏规则",
            prizeHowtoLead = "一轮限时，完成 ${PrizeBallsPerLane * PrizeLaneCount} 球，出货 1 原子笔。集满 5 支即可连续再转一轮！",
            prizeHowtoSub = "中途灌篮或闲置达 $IdleEndSeconds 秒将提前结束；剩余时间城市背景会逐步变暗。",
            prizeMapLead = "集满 5 支即可连续再转一轮！",
            prizeMapSub = "满 ${PrizeBallsPerLane * PrizeLaneCount} 球后本轮结束、依积分发奖。",
            prizeMapLaneRule = { six -> "针对$six，一次得5个球" },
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
            endHintContinue = { ex -> "触碰继续 · $ex 退场" },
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
                    // As in ZhTw, this when over PrizeDetailCode has no else branch, so a new code
                    // has to be added here as well.
                    PrizeDetailCode.GRAND_DISPENSED -> "大奖已派发"
                    PrizeDetailCode.SMALL_LOW_SCORE -> "未达大奖分数，发放小奖"
                    PrizeDetailCode.SMALL_LANE_INCOMPLETE -> "未达成三轨成就，发放小奖"
                    // This code still issues a small prize, and the text says the achievement was
                    // met but the grand prize was not dispensed.
                    PrizeDetailCode.SMALL_ACHIEVEMENT_MET_BUT_GRAND_BUSY ->
                        "达成三轨成就但大奖未派发，发放小奖"
                    PrizeDetailCode.NONE_NO_BALL -> "未获得礼物棒"
                }
            },
            giftRodShort = { one -> "礼物棒 ${one}支" },
            giftRodPos = { n -> "礼物棒 第${n}支" },
            matchRoundHeader = { one -> "每人 ${one} 轮 · 最高分者获当轮奖品" },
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
            roundN = { one -> "第${one}轮" },
            total = "总分",
            playerName = { pi -> "玩家${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    // As in ZhTw, every MatchScoreKind needs a branch here because the when has no
                    // else.
                    MatchScoreKind.PENALTY -> "电球惩罚"
                    MatchScoreKind.LANE_MET -> "达成满分"
                    MatchScoreKind.LANE_ONLY -> "仅达成轨道积分"
                    MatchScoreKind.LANE_ZERO -> "轨道积分为 0"
                    // The round count is fixed at three in this text, not taken from a constant.
                    MatchScoreKind.DEPLETED -> "已游玩三轮 球已打完"
                    MatchScoreKind.UNPROCESSED -> "尚未处理"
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
            historyLanes = { abc -> "轨$abc" },
            historyWinnerLine = { name, score -> "冠${name}・$score分" },
            historyDispenseOk = "出货结果：抽大奖机出货成功",
            historyDispenseFail = "出货结果：自动出货失败，已通知店员",
            vendMachineLabel = "1 号机",
            // 全屏开始：告知不可手动出货、只能本轮达标自动出
            vendGrandReadonlyHint = "此机大奖不可手动出货！",
        )

        /**
         * English table. Here more counts come from constants than in the Chinese tables.
         * prizeModeDesc, prizeHowtoLead and prizeMapLead read AttractStrongTarget. matchHowtoLead
         * sums the values of MatchBallsPerLaneMap, so a map with 2 balls on each of 3 lanes gives
         * "6 balls / round". coinsInsertedHint is fully interpolated with matchCoinCost and
         * matchInsertedCountFooter, so it holds no %d for a caller to fill. playerBalls uses plain
         * spaces around the dot where the Chinese tables use full-width spaces. playerName is
         * zero-based here too, so 0 gives "Player 1". The relative-time texts are compact:
         * historyRelativeMinutes(5) gives "5m ago".
         */
        private val En = build(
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
            coinsProgress = { n, z -> "$n/$z coins" },
            starting = "Starting",
            coinsNeedMore = { z -> "Need $z coins" },
            coinsReady = "OK",
            payQrCd = "Pay QR",
            prizeFeeHeadline = "Needs 1 coin",
            prizeFeeSubline = "${PrizeBallsPerLane * PrizeLaneCount} balls",
            matchModePlayersLabel = { one -> "$one players" },
            matchFeeHeadline = { z -> "$z coins" },
            matchFeeSubline = { one -> "Turn-based · $one rounds each" },
            reselectPlayers = "Change players",
            gameRules = "Rules",
            prizeHowtoLead = "One (timed) round of ${PrizeBallsPerLane * PrizeLaneCount} balls. Collect ${AttractStrongTarget} gift rods in a row for a repeat round!",
            prizeHowtoSub = "End early / idle ${IdleEndSeconds}s. Uniform end rule.",
            prizeMapLead = "Collect ${AttractStrongTarget} gift rods in a row for a repeat round!",
            prizeMapSub = "Settle when ${PrizeBallsPerLane * PrizeLaneCount} balls end.",
            prizeMapLaneRule = { six -> "$six+, Max 5 balls at once" },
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
            endHintContinue = { ex -> "Tap to continue · $ex" },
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
                    // This when over PrizeDetailCode has no else branch, like the Chinese tables,
                    // so each new code needs an English text too.
                    PrizeDetailCode.GRAND_DISPENSED -> "Grand prize dispensed"
                    PrizeDetailCode.SMALL_LOW_SCORE -> "Small prize (score below grand contact)"
                    PrizeDetailCode.SMALL_LANE_INCOMPLETE -> "Small prize (not all lanes complete)"
                    // This code still issues a small prize. The English text gives a different
                    // reason than the Chinese texts, so the wording here does not come from those
                    // tables.
                    PrizeDetailCode.SMALL_ACHIEVEMENT_MET_BUT_GRAND_BUSY ->
                        "Small prize (grand prize already awarded)"
                    PrizeDetailCode.NONE_NO_BALL -> "No gift rod"
                }
            },
            giftRodShort = { one -> "Gift rod $one" },
            giftRodPos = { n -> "Gift rod #$n" },
            matchRoundHeader = { one -> "$one rounds each · highest score wins" },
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
            roundN = { one -> "Round $one" },
            total = "Total",
            playerName = { pi -> "Player ${pi + 1}" },
            matchScoreHint = { kind ->
                when (kind) {
                    // This when over MatchScoreKind has no else branch, so every kind needs an
                    // English text here as well.
                    MatchScoreKind.PENALTY -> "Electric ball penalty"
                    MatchScoreKind.LANE_MET -> "Full score"
                    MatchScoreKind.LANE_ONLY -> "Lane score only"
                    MatchScoreKind.LANE_ZERO -> "Zero lane score"
                    MatchScoreKind.DEPLETED -> "Done · balls gone"
                    MatchScoreKind.UNPROCESSED -> "Waiting"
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
            historyLanes = { abc -> "Lane $abc" },
            historyWinnerLine = { name, score -> "Winner $name · $score pts" },
            historyDispenseOk = "Dispense: grand prize OK",
            historyDispenseFail = "Dispense: failed, staff notified",
            vendMachineLabel = "Machine 1",
            // fullscreen start: grand prize is readonly, only auto-dispenses on achievement
            vendGrandReadonlyHint = "Grand prize is readonly here.",
        )
    }
}
