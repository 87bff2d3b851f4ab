/*
 * Called on the serial read thread with each batch of received bytes.
 */
package com.brivivik.dpp.hardware.serial

fun interface SerialPortCallback {
    fun onReadData(devicePath: String, data: ByteArray, offset: Int, len: Int)
}
