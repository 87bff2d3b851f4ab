package com.brivivik.dpp.data

import com.brivivik.dpp.ui.prize.PrizeRules
import com.brivivik.dpp.ui.prize.RoundEndReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayHistoryCodecTest {
    @Test fun roundTripKeepsEveryFieldAndTheCap() {
        val entries = listOf(
            PlayHistoryEntry.fromPrize(PrizeRules.evaluate(intArrayOf(0, 1, 0, 0, 0), RoundEndReason.TimeUp), null, 1_000L),
            PlayHistoryEntry.fromPrize(PrizeRules.evaluate(intArrayOf(1, 1, 5, 1, 1), RoundEndReason.MaxBalls), true, 2_000L),
            PlayHistoryEntry.fromMatch("玩家2", 45, 3, 3_000L),
            PlayHistoryEntry.fromMatch(null, null, 1, 4_000L),
        )
        assertEquals(PlayHistoryResult.NoneExpired, entries[0].result)
        assertEquals(entries, PlayHistoryCodec.decode(PlayHistoryCodec.encode(entries)))
        val many = (1..12).map { PlayHistoryEntry.fromMatch("p$it", it, 2, it.toLong()) }
        assertEquals(many.take(10), PlayHistoryCodec.decode(PlayHistoryCodec.encode(many)))
    }

    @Test fun malformedInputIsSkipped() {
        for (raw in listOf("", "  ", "not json", "{\"mode\":\"prize\"}")) assertTrue(raw, PlayHistoryCodec.decode(raw).isEmpty())
        val raw = """[1, {"mode":"coin","result":"none"}, {"mode":"prize","result":"jackpot"},
            {"mode":"PRIZE","result":"none_expired","lanes":[1,2],"detail":null,"dispense_ok":null,"match_winner":null},
            {"mode":"match","result":"dash"}]"""
        val got = PlayHistoryCodec.decode(raw)
        assertEquals(2, got.size)
        val prize = got[0]
        assertEquals(PlayHistoryMode.Prize, prize.mode)
        assertEquals(PlayHistoryResult.NoneExpired, prize.result)
        assertNull(prize.laneCounts)
        assertNull(prize.detailCode)
        assertNull(prize.dispenseOk)
        assertNull(prize.matchWinner)
        assertEquals(0L, prize.timestampMs)
        assertEquals(PlayHistoryMode.Match, got[1].mode)
        assertNull(got[1].matchScore)
    }
}
