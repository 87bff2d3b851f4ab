package com.brivivik.dpp.ui.coin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.net.NetTests
import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.ui.RootHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The coin screens through DppRoot as MainActivity starts it (jobs 3 and 22 of PROJECT.md). */
@RunWith(RobolectricTestRunner::class)
class CoinScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val h = RootHarness(rule)
    private val s = h.s

    @Test fun prizeCoinScreenStartsTheRoundOnceCreditCoversOneAndSpendsIt() {
        h.showHome()
        rule.onNodeWithText(s.prizeMode).performClick()
        rule.onNodeWithText(s.tapContinue).performClick()
        rule.onNodeWithText(s.coinsProgress(0, 1)).assertExists()
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText(s.timeLeft).assertDoesNotExist()

        h.serial.injectCoin(1)
        rule.waitForIdle()
        rule.onNodeWithText(s.starting).assertExists()
        assertEquals(1, h.prefs.creditCoins)
        rule.mainClock.advanceTimeBy(1_200)
        rule.onNodeWithText(s.timeLeft).assertExists()
        assertEquals(0, h.prefs.creditCoins)
    }

    @Test fun payByPhoneCreditsAreAddedOnceAfterTheBackEndTakesTheAck() {
        val backend = StubWorld.backend
        // A device of its own on the shared back end.
        val deviceId = "t-home-pay-${System.nanoTime()}"
        h.showHome { machineDeviceId = deviceId }
        val order = backend.addCredit(deviceId, 3)
        // The back end refuses the ack at first: the order stays pending and adds no credit.
        backend.failPath(BackendStub.CREDITS_ACK_PATH, 500)
        try {
            // Four players cost four coins, so three paid coins leave the coin screen showing.
            rule.onNodeWithText(s.matchMode).performClick()
            rule.onNodeWithText("4").performClick()
            h.awaitTrue("the pay QR") {
                rule.onAllNodesWithContentDescription(s.payQrCd).fetchSemanticsNodes().isNotEmpty()
            }
            h.awaitTrue("two refused acks") { acks(deviceId) >= 2 }
            assertEquals(0, h.prefs.creditCoins)
            assertEquals(mapOf(order to 3), backend.device(deviceId)!!.pendingCredits)
        } finally {
            backend.failPath(BackendStub.CREDITS_ACK_PATH, null)
        }
        h.awaitTrue("the paid credit") { h.prefs.creditCoins == 3 }
        rule.onNodeWithText(s.coinsProgress(3, 4)).assertExists()
        h.awaitTrue("the ack") { backend.device(deviceId)!!.ackedOrderNos == listOf(order) }
        // Later polls find nothing more to add.
        val polls = polls(deviceId)
        h.awaitTrue("two more polls") { polls(deviceId) >= polls + 2 }
        assertEquals(3, h.prefs.creditCoins)
        assertEquals(emptyMap<String, Int>(), backend.device(deviceId)!!.pendingCredits)
    }

    @Test fun noPayQrAndNoCreditPollWhileTheLastHeartbeatIsOverThreeMinutesOld() {
        val backend = StubWorld.backend
        val deviceId = "t-home-stale-${System.nanoTime()}"
        h.showHome {
            machineDeviceId = deviceId
            syncPaused = true
        }
        // Synced once, long ago; sync paused since, so no heartbeat freshens it. Heartbeats DppApp
        // began before the pause (the start-up one) would store their own row id and a fresh
        // last-ok time when they end: let them end first.
        NetTests.stopAppAndWait(h.app)
        h.prefs.machineRowId = backend.rowIdOf(deviceId)
        h.prefs.lastHeartbeatOkAtMs = System.currentTimeMillis() - 181_000
        backend.addCredit(deviceId, 1)
        rule.onNodeWithText(s.prizeMode).performClick()
        rule.onNodeWithText(s.tapContinue).performClick()
        rule.mainClock.advanceTimeBy(7_000)
        h.runFor(3)
        assertTrue(rule.onAllNodesWithContentDescription(s.payQrCd).fetchSemanticsNodes().isEmpty())
        assertEquals(0, polls(deviceId))
        assertEquals(0, h.prefs.creditCoins)
    }

    private fun polls(deviceId: String) =
        StubWorld.backend.requests(BackendStub.CREDITS_PATH).count { it.query["device_id"] == deviceId }

    private fun acks(deviceId: String) =
        StubWorld.backend.requests(BackendStub.CREDITS_ACK_PATH).count { it.json()?.optString("device_id") == deviceId }
}
