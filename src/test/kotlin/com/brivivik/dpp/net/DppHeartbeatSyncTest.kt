/*
 * Drives the app's DppHeartbeatReporter, taken from DppHeartbeatHolder, against StubWorld.backend
 * while MainActivity runs under Compose. setUp settles the reporter and stops the app's loops, so
 * each test controls every beat through sendOnce. Each test edits back-end state, beats, then
 * checks two things: what the back end recorded from the request and what the reply wrote into
 * preferences. Clear-credits and reboot nonces are checked to apply once and to be acked on a
 * later beat. RootHarness confirms the on-screen effects.
 */
package com.brivivik.dpp.net

import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.hardware.DppRemoteClearCredits
import com.brivivik.dpp.hardware.DppRemoteReboot
import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.ui.RootHarness
import com.brivivik.dpp.ui.prize.PrizeDetailCode
import com.brivivik.dpp.ui.prize.PrizeKind
import com.brivivik.dpp.ui.prize.PrizeOutcome
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Heartbeat sync (jobs 16, 18, 19, 22): DppApp's own reporter against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class DppHeartbeatSyncTest {
    /**
     * Launches MainActivity, whose application is the DppApp every test reads.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Wraps the rule for navigation, string lookups (h.s), serial injection and polling waits.
     */
    private val h = RootHarness(rule)
    /**
     * One back end shared across tests, so tests compare counts and filter by device id instead of
     * assuming empty state.
     */
    private val backend = StubWorld.backend
    private lateinit var app: DppApp
    private lateinit var reporter: DppHeartbeatReporter
    private lateinit var id: String
    /**
     * A getter, because app is only assigned in setUp.
     */
    private val prefs get() = app.preferences

    @Before fun setUp() {
        app = rule.activity.application as DppApp
        id = prefs.machineDeviceId
        // Throws if the app has not created its reporter by the time the activity is up.
        reporter = DppHeartbeatHolder.reporter!!
        NetTests.settle(reporter)
        // The beats here are the test's own and those the app sends in answer to them; a beat of
        // DppApp's loops (the keep-alive's first one, ...) would carry a pending ack a second time.
        NetTests.stopAppAndWait(app)
    }

    @After fun tearDown() = NetTests.stopApp(app)

    private fun beat() = runBlocking { reporter.sendOnce() }

    @Test fun beatCarriesDeviceConfigAndRevisionsAndItsReplySetsTheMachine() {
        prefs.savePrizeDispenseConfigLocal(PrizeDispenseConfig(smallPrizeEnabled = true, smallPrizeDevice = 2), 45)
        val rev = prefs.prizeConfigRevision
        // Zeroed so that the later row-id check proves the reply set it.
        prefs.machineRowId = 0
        backend.setPresenceMode(id, "dual")
        backend.setHeartbeatIntervalSec(id, 120)
        // The arguments map, in order, to the navigation-bar flag, the settings password, the
        // reboot-schedule flag and its time, as the assertions below read them back.
        val settingsRev = backend.setRemoteSettings(id, true, "2468", true, "03:30")
        backend.setGrandVending(
            id,
            JSONObject().put("enabled", true).put("merchant_name", "Wawa")
                .put("lane_labels", JSONArray(listOf("A", "B", "C", "D", "E"))),
        )
        backend.setAttractLabels(id, listOf("a1", "a2", "a3", "a4", "a5"), "all", "small")
        assertTrue(beat())

        val sent = backend.heartbeats(id).last()
        assertEquals(rev, sent.getLong("prize_config_revision"))
        // The request carries the local settings revision, still 0 before this reply is applied.
        assertEquals(0L, sent.getLong("settings_rev"))
        assertEquals(2, sent.getJSONObject("prize_dispense").getInt("small_prize_device"))
        assertEquals(45, sent.getJSONObject("prize_dispense").getInt("round_seconds"))
        assertEquals(rev, backend.device(id)!!.prizeConfigRevision)
        // The dirty flag clears once the back end holds the same prize revision that was sent.
        assertFalse(prefs.prizeConfigDirty)

        assertEquals(backend.rowIdOf(id), prefs.machineRowId)
        assertEquals("dual", prefs.presenceMode)
        assertEquals(120, prefs.heartbeatIntervalSec)
        assertEquals(settingsRev, prefs.settingsRev)
        assertTrue(prefs.showSystemNavigationBar)
        assertEquals("2468", prefs.settingsPassword)
        assertTrue(prefs.scheduleRebootEnabled)
        assertEquals("03:30", prefs.scheduleRebootHhmm)
        val cfg = prefs.prizeDispenseConfig
        assertTrue(cfg.grandVendingEnabled)
        assertEquals("Wawa", cfg.grandVendingMerchantName)
        assertEquals("C", cfg.grandVendingLaneLabels[2])
        assertEquals("a5", cfg.attractLaneLabels[4])
        assertEquals("all", cfg.attractAllLabel)

        // Only a newer settings revision is applied: a local change outlives the same one, while
        // the reply's own presence mode and interval still count.
        prefs.settingsPassword = "1111"
        backend.setPresenceMode(id, "mqtt")
        backend.setHeartbeatIntervalSec(id, 300)
        assertTrue(beat())
        assertEquals("1111", prefs.settingsPassword)
        assertEquals("mqtt", prefs.presenceMode)
        assertEquals(300, prefs.heartbeatIntervalSec)
        // The next beat reports the revision stored from the first reply.
        assertEquals(settingsRev, backend.heartbeats(id).last().getLong("settings_rev"))
    }

    @Test fun prizeConfigSavedWhileABeatIsInFlightStaysDirtyAndGoesOutOnTheNextBeat() {
        // A fresh id has no back-end edits, so only the local prize config takes part.
        id = "t-inflight-${System.nanoTime()}".also { prefs.machineDeviceId = it } // no back-end edits
        prefs.savePrizeDispenseConfigLocal(PrizeDispenseConfig(), 40)
        // Runs after the back end has the request and before it replies, so the save of 50 lands
        // while the beat is in flight.
        backend.beforeHeartbeatReply = { prefs.savePrizeDispenseConfigLocal(PrizeDispenseConfig(), 50) }
        try {
            assertTrue(beat())
        } finally {
            backend.beforeHeartbeatReply = null
        }
        assertEquals(40, backend.heartbeats(id).last().getJSONObject("prize_dispense").getInt("round_seconds"))
        // The reply confirms the 40 config, but the newer 50 save must stay dirty.
        assertTrue(prefs.prizeConfigDirty)
        assertTrue(beat())
        assertEquals(50, backend.heartbeats(id).last().getJSONObject("prize_dispense").getInt("round_seconds"))
        assertFalse(prefs.prizeConfigDirty)
    }

    @Test fun pausedSyncSendsNothing() {
        prefs.syncPaused = true
        val sent = backend.heartbeats(id).size
        // A paused sync returns false and sets lastError without any request reaching the back
        // end.
        assertFalse(beat())
        assertNotNull(reporter.lastError)
        assertEquals(sent, backend.heartbeats(id).size)
    }

    @Test fun clearCreditsNonceZeroesTheCreditOnScreenAndStoredAndIsAckedOnce() {
        h.showHome()
        // Three coins put a credit on screen, which the remote clear must then remove.
        h.serial.injectCoin(3)
        rule.waitForIdle()
        rule.onNodeWithText(h.s.coinsInsertedTitle).assertExists()
        val nonce = backend.requestClearCredits(id)
        assertTrue(beat())
        // The credit is zero as soon as the beat's reply is applied, before any ack goes out.
        assertEquals(0, prefs.creditCoins)
        // The app beats again by itself with the ack; the reply no longer offers the nonce.
        h.awaitTrue("the clear-credits ack") {
            prefs.lastAppliedClearCreditsNonce == nonce && prefs.pendingClearCreditsAckNonce == ""
        }
        rule.onNodeWithText(h.s.coinsInsertedTitle).assertDoesNotExist()
        // One more beat must not ack a second time: the back end holds exactly one ack.
        assertTrue(beat())
        assertEquals(listOf(nonce to "cleared"), backend.device(id)!!.clearCreditsAcks)

        // A newer nonce is applied, its ack pending; the confirmed one comes again, then the newer
        // one: the coins added since are not cleared a second time.
        val main = shadowOf(Looper.getMainLooper())
        // Pausing sync keeps the pending ack in place for the rest of the test.
        prefs.syncPaused = true
        DppRemoteClearCredits.handlePendingNonce(prefs, "cc-newer")
        main.idle()
        prefs.creditCoins = 2
        DppRemoteClearCredits.handlePendingNonce(prefs, nonce)
        DppRemoteClearCredits.handlePendingNonce(prefs, "cc-newer")
        main.idle()
        // cc-newer zeroed the credit, and the 2 coins set afterwards survive both the confirmed
        // nonce and cc-newer arriving again.
        assertEquals(2, prefs.creditCoins)
        assertEquals("cc-newer", prefs.pendingClearCreditsAckNonce)
    }

    @Test fun rebootNonceRunsTheRebootStrategyOnceAndIsAckedOnTheNextBeat() {
        // Under Robolectric PowerManager.reboot answers, so DeviceReboot stops there.
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        // Cleared before each nonce expected to reboot, here and again before the newer-nonce
        // round.
        NetTests.clearRebootGuard()
        val nonce = backend.requestReboot(id)
        assertTrue(beat())
        // The reboot runs asynchronously, so the test waits for its nonce to become the pending
        // ack.
        NetTests.await("the reboot") { prefs.pendingRebootAckNonce == nonce }
        assertEquals(1, pm.timesRebooted)
        assertTrue(beat())
        // The next beat carries the ack with the "device" result, which moves the nonce from
        // pending to applied.
        assertEquals(listOf(nonce to "device"), backend.device(id)!!.rebootAcks)
        assertEquals(nonce, prefs.lastAppliedRebootNonce)
        assertEquals("", prefs.pendingRebootAckNonce)
        // Offered again (an ack lost on the way): acked again, not run again.
        backend.requestReboot(id, nonce)
        assertTrue(beat())
        NetTests.await("the repeated ack") { backend.device(id)!!.rebootAcks.size == 2 }
        // Gives a wrongly repeated reboot time to happen before the count is checked.
        NetTests.pause(1_000)
        assertEquals(1, pm.timesRebooted)

        // A newer nonce runs, its ack pending, and the app restarts; the applied one comes again,
        // then the newer one: it is not run a second time.
        prefs.syncPaused = true
        DppRemoteReboot.handlePendingNonce(app, prefs, "rb-newer")
        NetTests.await("the newer reboot") { prefs.pendingRebootAckNonce == "rb-newer" }
        NetTests.clearRebootGuard()
        DppRemoteReboot.handlePendingNonce(app, prefs, nonce)
        DppRemoteReboot.handlePendingNonce(app, prefs, "rb-newer")
        NetTests.pause(1_500)
        // The newer nonce rebooted once, so the total is 2 and neither repeat ran again.
        assertEquals(2, pm.timesRebooted)
    }

    @Test fun serverErrorKeepsLastErrorAndTheOfflineQueueUntilABeatSucceeds() {
        // The heartbeat path comes from the configured environment's URL, so the failure targets
        // exactly the beats this reporter sends.
        val path = URL(HeartbeatEnv.fromPrefsKey(prefs.heartbeatEnv).heartbeatUrl).path
        val reportsOfMine = { backend.reports(BackendStub.PRIZE_ROUND_PATH).count { it.optString("device_id") == id } }
        backend.failPath(BackendStub.PRIZE_ROUND_PATH, 503)
        backend.failPath(path, 500)
        try {
            val outcome = PrizeOutcome(PrizeKind.Grand, intArrayOf(5, 0, 0, 0, 0), PrizeDetailCode.GrandLane5)
            // The prize-round report fails with 503 and is written to the offline queue under this
            // device's id.
            runBlocking { DppPrizeRoundReporter.reportAsync(prefs, outcome, PrizeDispenseReport(true, true, 3, listOf(3))).join() }
            val queued = prefs.offlineUploadQueueJson
            assertTrue(queued.contains(id))
            assertFalse(beat())
            assertTrue(reporter.lastError!!.startsWith("HTTP 500"))
            // A failed beat leaves both lastError and the queued JSON untouched.
            assertEquals(queued, prefs.offlineUploadQueueJson)
        } finally {
            backend.failPath(path, null)
            backend.failPath(BackendStub.PRIZE_ROUND_PATH, null)
        }
        assertEquals(1, reportsOfMine())
        // Once both paths succeed again, a beat clears lastError and flushes the queue, which
        // delivers the queued report and raises this device's count from 1 to 2.
        assertTrue(beat())
        assertNull(reporter.lastError)
        assertEquals("", prefs.offlineUploadQueueJson)
        assertEquals(2, reportsOfMine())
    }

    @Test fun payByPhoneCreditsArePolledAddedToTheCreditAndAcked() {
        // Credit for 2 coins is waiting on the back end before the match screen asks for payment.
        val order = backend.addCredit(id, 2)
        h.showHome()
        rule.onNodeWithText(h.s.matchMode).performClick()
        // Choosing four players makes the screen show the pay QR and poll for credit.
        rule.onNodeWithText(h.s.playersN(4)).performClick()
        h.awaitTrue("the pay QR") {
            rule.onAllNodesWithContentDescription(h.s.payQrCd).fetchSemanticsNodes().isNotEmpty()
        }
        h.awaitTrue("the pay credit") { prefs.creditCoins == 2 }
        // The polled 2 coins show as progress toward the 4 needed.
        rule.onNodeWithText(h.s.coinsProgress(2, 4)).assertExists()
        h.awaitTrue("the ack") { backend.device(id)!!.ackedOrderNos == listOf(order) }
        // After the ack, the back end has no credit left pending for this device.
        assertTrue(backend.device(id)!!.pendingCredits.isEmpty())
    }
}
