package com.brivivik.dpp.net

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * MQTT 在線狀態與遠端指令（TLS）。
 *
 * Topics, per device id:
 *   - `dpp/<deviceId>/presence`: retained "online" after each connect; "offline" as the will and on
 *     a deliberate stop.
 *   - `dpp/<deviceId>/cmd`: JSON `{"action":"reboot"|"clear_credits","nonce":"..."}`, passed to
 *     [onCommand] as (action, nonce, raw payload).
 *
 * After a first successful connect the client reconnects by itself; a failed first connect is
 * retried every [RETRY_MS].
 */
class DppMqttPresenceManager(
    private val onConnectionChanged: (connected: Boolean, detail: String?) -> Unit,
    private val onCommand: (action: String, nonce: String, payload: String) -> Unit,
) {
    data class MqttConfig(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val deviceId: String,
    )

    private val lock = Any()
    private val retryExecutor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "dpp-mqtt-retry").apply { isDaemon = true }
    }
    private var client: MqttAsyncClient? = null
    private var config: MqttConfig? = null
    /** Bumped on every restart, so callbacks and retries of an older client are ignored. */
    @Volatile private var generation = 0
    @Volatile private var connected = false

    /** Stops the current client, then connects with [config]; null only stops. */
    fun restart(config: MqttConfig?) {
        val gen: Int
        synchronized(lock) {
            generation++
            gen = generation
            stopLocked()
            this.config = config
        }
        if (config == null) return
        connect(gen)
    }

    private fun connect(gen: Int) {
        val cfg: MqttConfig
        val c: MqttAsyncClient
        synchronized(lock) {
            if (gen != generation) return
            cfg = config ?: return
            c = client ?: try {
                MqttAsyncClient("ssl://${cfg.host}:${cfg.port}", "dpp-${cfg.deviceId}", MemoryPersistence())
                    .also { client = it }
            } catch (e: Exception) {
                Log.w(TAG, "mqtt client: ${e.message}")
                onConnectionChanged(false, e.message)
                return
            }
            c.setCallback(Callback(gen, cfg, c))
        }
        val options = MqttConnectOptions().apply {
            userName = cfg.username
            password = cfg.password.toCharArray()
            socketFactory = SSLSocketFactory.getDefault()
            isAutomaticReconnect = true
            isCleanSession = true
            maxReconnectDelay = 30_000
            setWill(presenceTopic(cfg), "offline".toByteArray(), 1, true)
        }
        try {
            c.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {}

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    if (!isCurrent(gen)) return
                    Log.w(TAG, "mqtt connect failed: ${exception?.message}")
                    onConnectionChanged(false, exception?.message ?: "connect failed")
                    scheduleRetry(gen)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "mqtt connect: ${e.message}")
            onConnectionChanged(false, e.message)
            scheduleRetry(gen)
        }
    }

    private fun scheduleRetry(gen: Int) {
        runCatching {
            retryExecutor.schedule({ if (isCurrent(gen)) connect(gen) }, RETRY_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun isCurrent(gen: Int): Boolean = gen == generation

    private fun stopLocked() {
        val c = client ?: return
        val cfg = config
        client = null
        runCatching {
            if (c.isConnected && cfg != null) {
                c.publish(presenceTopic(cfg), "offline".toByteArray(), 1, true).waitForCompletion(2_000L)
            }
        }
        runCatching { c.disconnectForcibly(0L, 2_000L) }
        runCatching { c.close(true) }
        if (connected) {
            connected = false
            onConnectionChanged(false, "stopped")
        }
    }

    private inner class Callback(
        private val gen: Int,
        private val cfg: MqttConfig,
        private val c: MqttAsyncClient,
    ) : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            if (!isCurrent(gen)) return
            runCatching {
                c.subscribe(commandTopic(cfg), 1)
                c.publish(presenceTopic(cfg), "online".toByteArray(), 1, true)
            }.onFailure { Log.w(TAG, "mqtt subscribe/publish: ${it.message}") }
            connected = true
            onConnectionChanged(true, serverURI)
        }

        override fun connectionLost(cause: Throwable?) {
            if (!isCurrent(gen)) return
            connected = false
            onConnectionChanged(false, cause?.message ?: "connection lost")
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            if (!isCurrent(gen) || message == null) return
            val payload = String(message.payload, Charsets.UTF_8)
            val obj = runCatching { JSONObject(payload) }.getOrNull() ?: return
            val action = obj.optString("action", "").trim()
            if (action.isEmpty()) return
            onCommand(action, obj.optString("nonce", "").trim(), payload)
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }

    companion object {
        private const val TAG = "DppMqtt"
        private const val RETRY_MS = 10_000L

        fun presenceTopic(cfg: MqttConfig): String = "dpp/${cfg.deviceId}/presence"

        fun commandTopic(cfg: MqttConfig): String = "dpp/${cfg.deviceId}/cmd"
    }
}
