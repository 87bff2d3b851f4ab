/*
 * Checks PrizeRules.evaluate and PrizeRules.dispenseDevice. For evaluate, it covers the order of
 * detail codes, the switch that turns small prizes off, copying the counts, clamping the round
 * limit and refusing arrays that are not five long. For dispenseDevice, it covers mapping a result
 * to a device number, from a PrizeDispenseConfig or from its defaults.
 */
package com.brivivik.dpp.ui.prize

import com.brivivik.dpp.data.PrizeDispenseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PrizeRulesTest {
    /**
     * Small prizes are on unless a case says otherwise.
     */
    private fun detail(vararg lanes: Int, small: Boolean = true) = PrizeRules.evaluate(lanes, small).detailCode

    @Test fun evaluateOrderAndSmallPrizeSwitch() {
        assertEquals(PrizeDetailCode.GrandLane5, detail(5, 1, 1, 1, 1))
        assertEquals(PrizeDetailCode.GrandAllLanes, detail(1, 2, 1, 1, 1, small = false))
        assertEquals(PrizeDetailCode.SmallLane4AndConsec, detail(4, 1, 1, 1, 0))
        assertEquals(PrizeDetailCode.SmallLane4, detail(4, 0, 0, 0, 0))
        assertEquals(PrizeDetailCode.SmallConsec4, detail(0, 1, 2, 1, 1))
        assertEquals(PrizeDetailCode.None, detail(1, 1, 1, 0, 1))
        // With small prizes off, a lane of 4 plus four in a row gives None instead of
        // SmallLane4AndConsec.
        assertEquals(PrizeDetailCode.None, detail(4, 1, 1, 1, 0, small = false))
        assertEquals(PrizeKind.Small, PrizeRules.evaluate(intArrayOf(0, 4, 0, 0, 0), true).kind)
        assertEquals(PrizeKind.None, PrizeRules.evaluate(intArrayOf(0, 0, 0, 0, 0), true).kind)
    }

    @Test fun evaluateKeepsItsOwnCountsAndClampsRoundLimit() {
        val lanes = intArrayOf(0, 0, 5, 0, 0)
        val out = PrizeRules.evaluate(lanes, RoundEndReason.TimeUp, roundSecondsLimit = 5)
        // Changing the input afterwards leaves the result's counts alone, so evaluate keeps its
        // own copy.
        lanes[2] = 0
        assertEquals(5, out.laneCounts[2])
        assertEquals(RoundEndReason.TimeUp, out.endReason)
        // A 5 s limit is raised to 10, and further down 900 is cut to 300.
        assertEquals(10, out.roundSecondsLimit)
        assertEquals(300, PrizeRules.evaluate(lanes, RoundEndReason.Manual, 900).roundSecondsLimit)
    }

    @Test(expected = IllegalArgumentException::class)
    fun evaluateRefusesOtherLaneCounts() {
        PrizeRules.evaluate(intArrayOf(5, 0, 0, 0))
    }

    @Test fun dispenseDeviceFollowsConfig() {
        val cfg = PrizeDispenseConfig(smallPrizeEnabled = true, smallPrizeDevice = 2,
            grandLaneDevices = intArrayOf(8, 7, 6, 5, 4), grandAllLanesDevice = 1)
        fun dev(vararg lanes: Int, c: PrizeDispenseConfig = cfg) = PrizeRules.dispenseDevice(PrizeRules.evaluate(lanes, true), c)
        // Five balls in lane 3 give grandLaneDevices[2], which is 6; five in lane 5 give 4.
        assertEquals(6, dev(0, 1, 5, 1, 0))
        assertEquals(4, dev(1, 1, 1, 1, 5))
        // A ball in every lane goes to grandAllLanesDevice 1, while a lane of 4 goes to the
        // small-prize device 2 unless small prizes are off.
        assertEquals(1, dev(1, 2, 3, 1, 1))
        assertEquals(2, dev(4, 0, 0, 0, 0))
        assertNull(dev(4, 0, 0, 0, 0, c = cfg.copy(smallPrizeEnabled = false)))
        assertNull(dev(0, 0, 1, 0, 0))
        // The default config sends lane 1's grand to 3 and the all-lanes grand to 8.
        assertEquals(3, PrizeRules.dispenseDevice(PrizeRules.evaluate(intArrayOf(5, 0, 0, 0, 0))))
        assertEquals(8, PrizeRules.dispenseDevice(PrizeRules.evaluate(intArrayOf(1, 1, 1, 1, 1))))
    }
}
