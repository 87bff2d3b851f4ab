// Stand-in for the MQTT broker the app's presence manager talks to: Debian's mosquitto, started
// here with a TLS listener on port 8883 of a loopback address (127.0.0.1 by default) (the certificate made by stub-env.sh) and a password
// file holding the user name and password that DppApp passes.
package com.brivivik.dpp.stubs

import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit

class StubBroker(
    private val certDir: File,
    private val username: String,
    private val password: String,
    val address: String = "127.0.0.1",
    val port: Int = 8883,
) : AutoCloseable {
    private var process: Process? = null

    fun start(): StubBroker {
        val dir = File(certDir, "mosquitto").apply { mkdirs() }
        val passwd = File(dir, "passwd").apply { delete() }
        run("mosquitto_passwd", "-b", "-c", passwd.path, username, password)
        val conf = File(dir, "mosquitto.conf")
        conf.writeText(
            """
            user root
            persistence false
            listener $port $address
            cafile ${File(certDir, "ca.pem").path}
            certfile ${File(certDir, "server.pem").path}
            keyfile ${File(certDir, "server.key").path}
            password_file ${passwd.path}
            allow_anonymous false
            """.trimIndent() + "\n",
        )
        process = ProcessBuilder("mosquitto", "-c", conf.path)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "mosquitto.log"))
            .start()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket(address, port).close() }.isSuccess) return this
            check(process?.isAlive == true) { "mosquitto exited: " + File(dir, "mosquitto.log").readText() }
            Thread.sleep(100)
        }
        error("mosquitto did not listen on $port")
    }

    fun stop() {
        process?.let {
            it.destroy()
            if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly().waitFor()
        }
        process = null
    }

    override fun close() = stop()

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $text" }
    }
}
