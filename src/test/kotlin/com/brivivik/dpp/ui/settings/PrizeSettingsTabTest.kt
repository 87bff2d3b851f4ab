package com.brivivik.dpp.ui.settings

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.testing.openSettingsTab
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings > Prize (job 12): saves go to preferences, mark the config dirty and go out in a heartbeat. */
@RunWith(RobolectricTestRunner::class)
class PrizeSettingsTabTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private val backend = StubWorld.backend
    private val id = "t-settings-${System.nanoTime()}"
    private val prefs: DppPreferences get() = ApplicationProvider.getApplicationContext<DppApp>().preferences

    /** Before MainActivity starts: this test's own device on the shared back end, and 3 credits. */
    private val seed = object : ExternalResource() {
        override fun before() {
            prefs.machineDeviceId = id
            prefs.creditCoins = 3
        }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(seed).around(rule)

    @Test fun laneDeviceAndRoundSecondsAreStoredMarkedDirtyAndSentInAHeartbeat() {
        rule.openSettingsTab("Prize")
        // Lane pickers come in lane order, then the all-lanes one: the second "卡1" is lane 2's.
        rule.onAllNodes(hasText("卡1") and hasClickAction())[1].performScrollTo().performClick()
        assertArrayEquals(intArrayOf(3, 1, 5, 6, 7), prefs.prizeDispenseConfig.grandLaneDevices)
        // prize_dispense rides a heartbeat only while the config is marked dirty.
        val lanes = awaitPrizeHeartbeat { it.optJSONArray("grand_lane_devices")?.optInt(1) == 1 }
        assertEquals("[3,1,5,6,7]", lanes.getJSONArray("grand_lane_devices").toString())

        rule.onNode(hasSetTextAction() and hasText("秒數")).performScrollTo().performTextReplacement("45")
        rule.onNodeWithText("設定每局秒數").performScrollTo().performClick()
        assertEquals(45, prefs.prizeRoundSeconds)
        awaitPrizeHeartbeat { it.optInt("round_seconds") == 45 }
        rule.onNodeWithText("每局秒數已設為 45 秒（將同步至 TGA）").assertExists()
        // Typed but not yet set: the tab's 2 s look at the stored values leaves the text alone.
        rule.onNode(hasSetTextAction() and hasText("秒數")).performTextReplacement("50")
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNode(hasSetTextAction() and hasText("秒數")).assertTextContains("50")
    }

    @Test fun clearCreditZeroesTheCredit() {
        rule.openSettingsTab("Prize")
        rule.onNodeWithText("目前：3 幣").assertExists()
        rule.onNodeWithText("取消所有已投幣").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(0, prefs.creditCoins)
        rule.onNodeWithText("目前：0 幣").assertExists()
        rule.onNodeWithText("目前沒有已投幣").assertExists()
    }

    /** The prize_dispense of this device's first heartbeat whose config matches [match]. */
    private fun awaitPrizeHeartbeat(match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        rule.waitUntil(15_000) {
            found = backend.heartbeats(id).mapNotNull { it.optJSONObject("prize_dispense") }.firstOrNull(match)
            found != null
        }
        return found!!
    }
}
