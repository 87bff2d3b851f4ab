package com.brivivik.dpp.ui.home

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager

/** 設定のポートとボーレートで [DppSerialManager.open] を呼ぶ。 */
internal suspend fun openSerialOnStart(serial: DppSerialManager, preferences: DppPreferences) {
    // Settings are read on every call, so changes apply at the next open.
    serial.open(preferences.serialPort, preferences.baudRate)
}
