package com.brivivik.dpp.ui.i18n

import com.brivivik.dpp.ui.match.MatchScoreKind
import com.brivivik.dpp.ui.prize.PrizeDetailCode

/**
 * Parameterized DPP string builders, grouped per locale.
 *
 * All functions are module-internal and have no side effects: each maps its arguments to an
 * interpolated String deterministically.
 */
internal fun zhTwLane(lane: Int): String = "道 $lane · 入 5 球"
/**
 * The zh-TW variant takes the label and count as already formatted strings, while zhCnCoins and
 * enCoins take two Ints, so callers must build these arguments differently per locale.
 */
internal fun zhTwCoins(labelCoins: String, coinCount: String): String = "$labelCoins $coinCount"
internal fun zhTwNeedMore(missing: Int): String = "還需 $missing"
internal fun zhTwMatchPlayers(players: Int): String = "比賽 · $players 人"
internal fun zhTwCoinCount(coins: Int): String = "$coins 幣"
internal fun zhTwEachCoinTotal(total: Int): String = "每人 1 幣 · 共 $total"
internal fun zhTwLaneFull(lane: Int): String = "道 $lane 滿 5"
internal fun zhTwNumber(value: Int): String = value.toString()
internal fun zhTwTimeUp(seconds: Int): String = "${seconds}s 時間到"
internal fun zhTwTapToContinue(heading: String): String = "$heading · 點擊繼續"
internal fun zhTwRod(rod: Int): String = "桿$rod"
internal fun zhTwNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls／$total 球"
internal fun zhTwRound(round: Int): String = "第$round局"
internal fun zhTwPlayer(player: Int): String = "玩家 $player"
/**
 * This when is an expression over an enum, so it must stay exhaustive; adding a MatchScoreKind
 * constant stops compilation here until a label is added. The point values are literal text and do
 * not come from the scoring itself.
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
internal fun zhTwReturnSeconds(seconds: Int): String = "${seconds}s · 點擊返回"
/**
 * Each unit is formatted as given, with no rounding or switching between units; the caller picks
 * minutes, hours or days.
 */
internal fun zhTwMinutesAgo(minutes: Int): String = "${minutes}分鐘前"
internal fun zhTwHoursAgo(hours: Int): String = "${hours}小時前"
internal fun zhTwDaysAgo(days: Int): String = "${days}天前"
internal fun zhTwLanes(lanes: String): String = "球道 $lanes"
internal fun zhTwNamePoints(name: String, points: Int): String = "$name · ${points}分"

internal fun zhCnLane(lane: Int): String = "球道 $lane · 入 5 球"
internal fun zhCnCoins(inserted: Int, required: Int): String = "已投 $inserted / $required"
internal fun zhCnNeedMore(missing: Int): String = "还需 $missing 币"
internal fun zhCnMatchPlayers(players: Int): String = "比赛模式 · ${players}人"
internal fun zhCnCoinCount(coins: Int): String = "$coins 币"
internal fun zhCnEachCoinTotal(total: Int): String = "每人 1 币 · 共需 $total 币"
internal fun zhCnLaneFull(lane: Int): String = "道 $lane 满 5 球"
/**
 * Unlike zhTwNumber and enNumber, this appends 人, so 3 renders as "3人" rather than "3".
 */
internal fun zhCnNumber(value: Int): String = "${value}人"
/**
 * Uses 秒 where the zh-TW and English versions use an "s" suffix.
 */
internal fun zhCnTimeUp(seconds: Int): String = "${seconds}秒时间到"
internal fun zhCnTapToContinue(heading: String): String = "$heading · 点击继续"
/**
 * Exhaustive over PrizeDetailCode for the same reason, so a new code needs a label here and in
 * enPrizeDetail.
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
internal fun zhCnPracticeRound(round: Int): String = "练习 / 比赛 · 第 $round／3 局"
internal fun zhCnNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls／$total 球"
internal fun zhCnRound(round: Int): String = "第${round}局"
internal fun zhCnPlayer(player: Int): String = "玩家 $player"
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
internal fun zhCnMinutesAgo(minutes: Int): String = "${minutes}分钟前"
internal fun zhCnHoursAgo(hours: Int): String = "${hours}小时前"
internal fun zhCnDaysAgo(days: Int): String = "${days}天前"
internal fun zhCnLanes(lanes: String): String = "球道 $lanes"
internal fun zhCnNamePoints(name: String, points: Int): String = "$name · ${points}分"

/**
 * The ball count 5 is fixed in the text; only the lane number varies.
 */
internal fun enLane(lane: Int): String = "Lane $lane · 5 balls"
internal fun enCoins(inserted: Int, required: Int): String = "Coins $inserted / $required"
internal fun enNeedMore(missing: Int): String = "Need $missing more"
/**
 * Only exactly 1 takes the singular; 0 and negative counts get the plural, so 0 gives "Match · 0
 * players".
 */
internal fun enMatchPlayers(players: Int): String = "Match · $players player${if (players == 1) "" else "s"}"
/**
 * Same rule as enMatchPlayers: 1 gives "1 coin", while 0 gives "0 coins".
 */
internal fun enCoinCount(coins: Int): String = "$coins coin${if (coins == 1) "" else "s"}"
internal fun enEachCoinTotal(total: Int): String = "1 coin each · $total total"
internal fun enLaneFull(lane: Int): String = "Lane $lane full (5)"
internal fun enNumber(value: Int): String = value.toString()
internal fun enTimeUp(seconds: Int): String = "${seconds}s time up"
internal fun enTapToContinue(heading: String): String = "$heading · Tap to continue"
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
    1 -> "UL"
    2 -> "UM"
    3 -> "UR"
    4 -> "LL"
    5 -> "LM"
    else -> "LR"
}
/**
 * The total of 3 is fixed in the text and round is printed unchecked, so passing 4 yields "Round 4
 * / 3".
 */
internal fun enPracticeRound(round: Int): String = "Practice / Match · Round $round / 3"
/**
 * English puts spaces around the slash, while the Chinese variants use a full-width ／ with no
 * spaces.
 */
internal fun enNameBalls(name: String, balls: Int, total: Int): String = "$name · $balls / $total balls"
internal fun enRound(round: Int): String = "R$round"
internal fun enPlayer(player: Int): String = "Player $player"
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
internal fun enReturnSeconds(seconds: Int): String = "${seconds}s · Tap to return"
internal fun enMinutesAgo(minutes: Int): String = "${minutes}m ago"
internal fun enHoursAgo(hours: Int): String = "${hours}h ago"
internal fun enDaysAgo(days: Int): String = "${days}d ago"
internal fun enLanes(lanes: String): String = "Lanes $lanes"
internal fun enNamePoints(name: String, points: Int): String = "$name · $points pts"
