package com.brivivik.dpp.ui.match

import com.brivivik.dpp.hardware.dpp.DppSerialManager

/**
 * Tells the board a new round starts (start command 0x02). Blocking: call it off the main thread.
 * Returns false when the frame could not be sent.
 */
internal fun startSerialRound(serial: DppSerialManager): Boolean = serial.sendStart()
