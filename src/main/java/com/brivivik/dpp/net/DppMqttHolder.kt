package com.brivivik.dpp.net

import android.util.Log

/**
 * MQTT 連線狀態（供心跳上報 mqtt_connected）與目前的 [DppMqttPresenceManager]。
 */
object DppMqttHolder {
    private const val TAG = "DppMqtt"

    @Volatile
    var connected: Boolean = false
        private set

    @Volatile
    private var manager: DppMqttPresenceManager? = null

    fun update(connected: Boolean, detail: String?) {
        this.connected = connected
        Log.i(TAG, "mqtt connected=$connected detail=${detail.orEmpty()}")
    }

    fun setManager(manager: DppMqttPresenceManager) {
        this.manager = manager
    }
}
