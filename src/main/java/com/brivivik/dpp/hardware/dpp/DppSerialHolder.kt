/*
 * Process-wide slot for one DppSerialManager; volatile so a write is visible to other threads.
 */
package com.brivivik.dpp.hardware.dpp

object DppSerialHolder {
    @Volatile
    var manager: DppSerialManager? = null
}
