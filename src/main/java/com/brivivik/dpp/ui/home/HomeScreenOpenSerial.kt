package com.brivivik.dpp.ui.home

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.hardware.dpp.DppSerialManager

/** Calls [DppSerialManager.open] with the port and baud rate from the settings. */
internal suspend fun openSerialOnStart(serial: DppSerialManager, preferences: DppPreferences) {
    // Settings are read on every call, so changes apply at the next open.
    serial.open(preferences.serialPort, preferences.baudRate)
}
