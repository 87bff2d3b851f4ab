package com.brivivik.dpp.net

import android.os.PowerManager
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.stubs.StubBroker
import com.brivivik.dpp.testing.StubWorld
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MQTT presence and remote commands (jobs 17-19): DppApp's own manager against mosquitto. */
@RunWith(RobolectricTestRunner::class)
class DppMqttPresenceTest {
    companion object {
        /** Up before each test's DppApp starts, so its client connects at once. */
        private val broker: StubBroker = StubWorld.broker()
        private var brokerUp = false

        @JvmStatic @BeforeClass fun startBroker() {
            broker.start()
            brokerUp = true
        }

        @JvmStatic @AfterClass fun stopBroker() = broker.close()
    }

    private val app = RuntimeEnvironment.getApplication() as DppApp
    private val prefs = app.preferences
    private val id = prefs.machineDeviceId
    private val reporter = DppHeartbeatHolder.reporter!!
    /** A second client that watches this device's presence topic and sends it commands. */
    private val client = MqttClient("ssl://mqtt-broker.example:8883", "test-$id", MemoryPersistence())
    private val presence = CopyOnWriteArrayList<String>()

    @Before fun setUp() {
        NetTests.settle(reporter)
        watch()
    }

    @After fun tearDown() {
        NetTests.stopApp(app)
        runCatching { client.disconnectForcibly(0, 1_000) }
        client.close(true)
        if (!brokerUp) startBroker()
    }

    private fun watch() {
        presence.clear()
        client.connect(
            MqttConnectOptions().apply {
                userName = "YOUR_MQTT_USERNAME"
                password = "YOUR_MQTT_PASSWORD".toCharArray()
                socketFactory = SSLSocketFactory.getDefault()
            },
        )
        client.subscribe("dpp/$id/presence") { _, m -> presence += String(m.payload) }
        NetTests.await("DppApp's client online", 15_000) { presence.lastOrNull() == "online" }
    }

    private fun stopBrokerAt(): Long {
        val t = System.currentTimeMillis()
        broker.stop()
        brokerUp = false
        NetTests.await("offline reported") { !DppMqttHolder.connected }
        return t
    }

    private fun command(action: String, nonce: String) =
        client.publish("dpp/$id/cmd", JSONObject().put("action", action).put("nonce", nonce).toString().toByteArray(), 1, false)

    @Test fun reconnectReportsOnlineAndSendsAnMqttConnectedBeat() {
        val t = stopBrokerAt()
        startBroker()
        // The client reconnects by itself (the broker kept nothing: a fresh "online" is its own).
        watch()
        assertTrue(DppMqttHolder.connected)
        // No regular beat is due now (the last one is seconds old): this one comes from the connect.
        NetTests.await("a beat marked MQTT-connected", 3_000) {
            NetTests.beatsSince(id, t).any { it.second.optBoolean("mqtt_connected") }
        }
        assertTrue(NetTests.beatsSince(id, t).first { it.second.optBoolean("mqtt_connected") }.second.getBoolean("online"))
    }

    @Test fun clearCreditsCommandZeroesTheCreditAndIsAcked() {
        prefs.creditCoins = 4
        val nonce = "cc-$id"
        command("clear_credits", nonce)
        NetTests.await("credit 0") { prefs.creditCoins == 0 }
        NetTests.await("the ack") { backendAcks { clearCreditsAcks }.contains(nonce to "cleared") }
    }

    @Test fun rebootCommandReachesTheRebootStrategyOncePerNonce() {
        // Under Robolectric PowerManager.reboot answers, so DeviceReboot stops there.
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        NetTests.clearRebootGuard()
        command("reboot", "rb1-$id")
        // Pending until a heartbeat carries the ack (a regular one may do so at any moment).
        NetTests.await("the reboot") { rebootRecorded("rb1-$id") }
        assertEquals(1, pm.timesRebooted)
        // The same nonce again only resends the ack (which the back end takes).
        command("reboot", "rb1-$id")
        // The ack also drops the in-flight guard (after storing the nonce); a nonce that comes
        // while it is up is not run.
        NetTests.await("the ack") { prefs.lastAppliedRebootNonce == "rb1-$id" && !NetTests.rebootInFlight() }
        command("reboot", "rb2-$id")
        NetTests.await("the second reboot") { rebootRecorded("rb2-$id") }
        assertEquals(2, pm.timesRebooted)
    }

    @Test fun inMqttModeBrokerLossSendsTheOfflineBeatAfterTheDebounce() {
        StubWorld.backend.setPresenceMode(id, "mqtt")
        assertTrue(runBlocking { reporter.sendOnce() })
        assertEquals("mqtt", prefs.presenceMode)
        val t = stopBrokerAt()
        NetTests.await("the offline beat") { NetTests.beatsSince(id, t).any { !it.second.getBoolean("online") } }
        val (at, beat) = NetTests.beatsSince(id, t).first { !it.second.getBoolean("online") }
        assertTrue("sent ${at - t} ms after the loss", at - t >= 5_000)
        assertFalse(beat.getBoolean("mqtt_connected"))
    }

    @Test fun inHttpModeBrokerLossSendsNoOfflineBeat() {
        assertEquals("http", prefs.presenceMode)
        val t = stopBrokerAt()
        NetTests.pause(6_500)
        assertTrue(NetTests.beatsSince(id, t).all { it.second.getBoolean("online") })
    }

    private fun rebootRecorded(nonce: String) =
        prefs.pendingRebootAckNonce == nonce || prefs.lastAppliedRebootNonce == nonce

    private fun <T> backendAcks(pick: com.brivivik.dpp.stubs.BackendStub.DeviceSnapshot.() -> List<T>): List<T> =
        StubWorld.backend.device(id)?.pick().orEmpty()
}
