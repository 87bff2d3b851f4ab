/*
 * Wraps a native serial device. openPort gets a file descriptor from the serial_port library,
 * wraps it in streams and starts a polling thread that hands received bytes to the callback. send
 * writes through the same descriptor, and closePort stops the thread, closes both streams and
 * calls native close. The volatile opened flag links all three: clearing it ends the reader loop
 * and stops send before its next chunk.
 */
package com.brivivik.dpp.hardware.serial

import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class SerialPort(private val callback: SerialPortCallback?) {
    private var fd: FileDescriptor? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var readThread: ReadThread? = null
    private var devicePath: String = ""

    @Volatile
    private var opened = false

    val isOpened: Boolean
        get() = opened

    @Throws(SecurityException::class, IOException::class)
    fun openPort(device: String, baudrate: Int, flags: Int): Boolean {
        // Only this overload records the path that the read thread passes to the callback.
        devicePath = device
        return openPort(File(device), baudrate, flags)
    }

    @Throws(SecurityException::class, IOException::class)
    fun openPort(device: File, baudrate: Int, flags: Int): Boolean {
        // Runs outside the try, so a failure to load the library propagates instead of returning
        // false.
        ensureNativeLibraryLoaded()
        return try {
            fd = open(device.absolutePath, baudrate, flags) ?: throw IOException("native open returns null")
            opened = true
            inputStream = FileInputStream(fd)
            outputStream = FileOutputStream(fd)
            readThread = ReadThread().also { it.start() }
            true
        } catch (e: Exception) {
            Log.e(TAG, "openPort failed", e)
            false
        }
    }

    fun closePort() {
        // Cleared first so the read thread and any send in progress stop at their next check.
        opened = false
        val t = readThread
        readThread = null
        if (t != null) {
            try { t.interrupt() } catch (e: Exception) {}
        }
        try {
            inputStream?.close()
        } catch (e: Exception) {
            Log.e(TAG, "close input error", e)
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
            Log.e(TAG, "close output error", e)
        }
        inputStream = null
        outputStream = null
        try {
            close()
        } catch (e: Exception) {
            Log.e(TAG, "native close error", e)
        }
        fd = null
    }

    fun send(data: ByteArray?): Boolean {
        if (data == null) return false
        return send(data, 0, data.size)
    }

    // Writes in chunks of at most MAX_WRITE_CHUNK bytes.
    fun send(data: ByteArray, offset: Int, len: Int): Boolean {
        // Returns false when the port was never opened or has been closed.
        val out = outputStream ?: return false
        var sent = 0
        while (sent < len) {
            try {
                if (!opened) return false
                // For example 40 bytes go out as 15, 15 and 10, each flushed before the next.
                val chunk = minOf(MAX_WRITE_CHUNK, len - sent)
                out.write(data, offset + sent, chunk)
                out.flush()
                sent += chunk
            } catch (e: IOException) {
                Log.e(TAG, "send failed", e)
                return false
            }
        }
        return true
    }

    private external fun open(path: String, baudrate: Int, flags: Int): FileDescriptor?
    private external fun close()

    private inner class ReadThread : Thread("SerialRead") {
        override fun run() {
            while (opened && !isInterrupted) {
                try {
                    val stream = inputStream ?: return
                    // Polls available() every 5 ms instead of blocking in read, and reads only
                    // that many bytes into a new array.
                    val size = stream.available()
                    if (size > 0) {
                        val buf = ByteArray(size)
                        val n = stream.read(buf, 0, size)
                        if (n > 0 && callback != null) {
                            callback.onReadData(devicePath, buf, 0, n)
                        }
                    }
                    sleep(5)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "read thread stopped", e)
                    // Any other read error closes the port unless closePort already cleared the
                    // flag.
                    if (opened) closePort()
                    break
                }
            }
        }
    }

    companion object {
        private const val TAG = "SerialPort"
        private const val MAX_WRITE_CHUNK = 15

        @Volatile
        private var nativeLibraryLoaded = false

        /**
         * Checked again under the class lock so the library is loaded only once even when ports
         * open on several threads.
         */
        private fun ensureNativeLibraryLoaded() {
            if (nativeLibraryLoaded) return
            synchronized(SerialPort::class.java) {
                if (!nativeLibraryLoaded) {
                    System.loadLibrary("serial_port")
                    nativeLibraryLoaded = true
                }
            }
        }
    }
}
