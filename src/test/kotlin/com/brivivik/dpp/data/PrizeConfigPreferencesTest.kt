package com.brivivik.dpp.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrizeConfigPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun freshMachineReadsTheDefaults() {
        val prefs = DppPreferences(context)
        assertEquals(PrizeDispenseConfig.DEFAULT, prefs.prizeDispenseConfig)
        assertArrayEquals(intArrayOf(3, 4, 5, 6, 7), prefs.prizeDispenseConfig.grandLaneDevices)
        assertEquals(60, prefs.prizeRoundSeconds)
    }

    @Test fun outOfRangeValuesAreClamped() {
        // Values stored under the persisted keys by an older build or a hand edit.
        context.getSharedPreferences("dpp_prefs", Context.MODE_PRIVATE).edit()
            .putInt("prize_small_device", 0).putInt("prize_grand_lane_2", 12).putInt("prize_grand_all_device", -3)
            .putInt("prize_round_sec", 5).commit()
        val prefs = DppPreferences(context)
        val cfg = prefs.prizeDispenseConfig
        assertEquals(1, cfg.smallPrizeDevice)
        assertArrayEquals(intArrayOf(3, 8, 5, 6, 7), cfg.grandLaneDevices)
        assertEquals(1, cfg.grandAllLanesDevice)
        assertEquals(10, prefs.prizeRoundSeconds)
        prefs.prizeRoundSeconds = 900
        assertEquals(300, prefs.prizeRoundSeconds)
        // The server's values go through the same bounds.
        assertTrue(prefs.applyPrizeDispenseFromServer(9, intArrayOf(0, 9, 2, 2, 2), 0, true, 1, false, 1L))
        assertEquals(8, prefs.prizeDispenseConfig.smallPrizeDevice)
        assertArrayEquals(intArrayOf(1, 8, 2, 2, 2), prefs.prizeDispenseConfig.grandLaneDevices)
        assertEquals(1, prefs.prizeDispenseConfig.grandAllLanesDevice)
        assertEquals(10, prefs.prizeRoundSeconds)
    }
}
