package com.brivivik.dpp.testing

import com.brivivik.dpp.stubs.BackendStub
import com.brivivik.dpp.stubs.StubBroker
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The stand-ins of stubs/ as the tests share them: one back end per test JVM on port 443 of the
 * run's loopback address (the JVM hosts file maps the app's host names to it), and a broker on
 * 8883 of the same address, started by the tests that need it.
 */
object StubWorld {
    val dir = File(System.getProperty("dpp.stub.dir") ?: "target/stub")
    val ip: String = System.getProperty("dpp.stub.ip") ?: "127.0.0.1"

    private val sslContext: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Started on first use, kept for the rest of the JVM. */
    val backend: BackendStub by lazy {
        BackendStub(sslContext, 443, InetAddress.getByName(ip)).start()
    }

    /** The broker with the credentials DppApp passes; the caller starts and stops it. */
    fun broker(): StubBroker = StubBroker(dir, "YOUR_MQTT_USERNAME", "YOUR_MQTT_PASSWORD", ip)
}
