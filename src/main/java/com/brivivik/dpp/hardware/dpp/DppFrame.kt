/*
 * Holds one decoded command and its payload; equality and hashing compare payload bytes by
 * content, not by array identity.
 */
package com.brivivik.dpp.hardware.dpp

data class DppFrame(val cmd: Int, val data: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DppFrame) return false
        return cmd == other.cmd && data.contentEquals(other.data)
    }

    override fun hashCode(): Int = 31 * cmd + data.contentHashCode()

    override fun toString(): String = "DppFrame(cmd=$cmd, data=${data.contentToString()})"
}
