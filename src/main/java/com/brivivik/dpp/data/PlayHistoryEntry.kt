/*
 * Holds one play history record, from either a prize round or a match, with optional fields filled
 * according to the mode. equals and hashCode are hand-written so that laneCounts is compared by
 * content rather than by array identity. The two companion factories build entries from a prize
 * outcome or a match result.
 */
package com.brivivik.dpp.data

import com.brivivik.dpp.ui.prize.PrizeOutcome
import com.brivivik.dpp.ui.prize.RoundEndReason
import com.brivivik.dpp.ui.prize.PrizeKind

/**
 * 遊玩歷史單筆紀錄（最多 [MAX_ENTRIES] 筆）。
 */
data class PlayHistoryEntry(
    val timestampMs: Long,
    val mode: PlayHistoryMode,
    val result: PlayHistoryResult,
    val laneCounts: IntArray? = null,
    val detailCode: String? = null,
    val dispenseOk: Boolean? = null,
    val matchWinner: String? = null,
    val matchScore: Int? = null,
    val matchPlayerCount: Int? = null,
) {
    // laneCounts 以內容比較
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayHistoryEntry) return false
        // contentEquals on nullable arrays treats two nulls as equal, but not null and an array.
        return timestampMs == other.timestampMs &&
            mode == other.mode &&
            result == other.result &&
            laneCounts.contentEquals(other.laneCounts) &&
            detailCode == other.detailCode &&
            dispenseOk == other.dispenseOk &&
            matchWinner == other.matchWinner &&
            matchScore == other.matchScore &&
            matchPlayerCount == other.matchPlayerCount
    }

    override fun hashCode(): Int {
        // Fields are combined with multiplier 31, and a null field adds 0; contentHashCode keeps
        // arrays with equal content hashing alike, matching equals.
        var h = timestampMs.hashCode()
        h = h * 31 + mode.hashCode()
        h = h * 31 + result.hashCode()
        h = h * 31 + (laneCounts?.contentHashCode() ?: 0)
        h = h * 31 + (detailCode?.hashCode() ?: 0)
        h = h * 31 + (dispenseOk?.hashCode() ?: 0)
        h = h * 31 + (matchWinner?.hashCode() ?: 0)
        h = h * 31 + (matchScore?.hashCode() ?: 0)
        h = h * 31 + (matchPlayerCount?.hashCode() ?: 0)
        return h
    }

    companion object {
        /**
         * PlayHistoryCodec truncates to this count in both encode and decode.
         */
        const val MAX_ENTRIES = 10

        fun fromPrize(
            outcome: PrizeOutcome,
            dispenseSucceeded: Boolean?,
            nowMs: Long = System.currentTimeMillis(),
        ): PlayHistoryEntry {
            val result = when (outcome.kind) {
                PrizeKind.Grand -> PlayHistoryResult.Grand
                PrizeKind.Small -> PlayHistoryResult.Small
                // A no-prize outcome becomes NoneExpired only when the round ended by TimeUp; any
                // other end reason records None.
                PrizeKind.None -> when {
                    outcome.endReason == RoundEndReason.TimeUp -> PlayHistoryResult.NoneExpired
                    else -> PlayHistoryResult.None
                }
            }
            return PlayHistoryEntry(
                timestampMs = nowMs,
                mode = PlayHistoryMode.Prize,
                result = result,
                laneCounts = outcome.laneCounts.copyOf(),
                detailCode = outcome.detail,
                dispenseOk = dispenseSucceeded,
            )
        }

        /**
         * Match entries always get result Dash and leave lanes, detail and dispense status null.
         */
        fun fromMatch(
            winnerName: String?,
            winnerScore: Int?,
            playerCount: Int,
            nowMs: Long = System.currentTimeMillis(),
        ): PlayHistoryEntry = PlayHistoryEntry(
            timestampMs = nowMs,
            mode = PlayHistoryMode.Match,
            result = PlayHistoryResult.Dash,
            matchWinner = winnerName,
            matchScore = winnerScore,
            matchPlayerCount = playerCount,
        )
    }
}
