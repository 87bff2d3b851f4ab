// Stands in for the back end (the admin/pay server the machine talks to over HTTPS), which cannot
// be had here. One HTTPS server answers every back-end host name the app uses (the run maps them
// to this machine with a JVM hosts file and trusts the caller's certificate). It keeps state per
// device and computes every reply from that state and the request; nothing is canned:
//   POST <HeartbeatEnv heartbeat path>      heartbeat: row id per device, presence_mode,
//                                           heartbeat_interval_sec, revisions, pending nonces,
//                                           remote settings, prize/vending/attract config
//   GET  /dpp2/app-credits?device_id=X      pending pay-by-phone credits
//   POST /dpp2/app-credits/ack              {"device_id","order_nos":[...]} removes them
//   POST <HeartbeatEnv prizeVendUrl path>   prize vend request
//   POST any other path                     recorded as a report (/dpp2/prize-round,
//                                           /dpp2/match-round, offline queue replays)
//   GET/HEAD any other path                 a file under [BackendStub.filesRoot]
// Every request is recorded for tests to inspect ([requests], [awaitRequests]).
package com.brivivik.dpp.stubs

import com.brivivik.dpp.net.HeartbeatEnv
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The back end. `BackendStub(sslContext, port).start()`, then drive device state through the
 * methods below and read what the app sent from [requests]. [close] stops it.
 */
class BackendStub(
    sslContext: SSLContext,
    port: Int,
    bindAddress: InetAddress = InetAddress.getLoopbackAddress(),
) : Closeable {

    /** One received request. [host] is the Host header (the name the app used). */
    data class Request(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val body: String,
        val atMs: Long,
    ) {
        fun json(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()
    }

    /** A copy of one device's state as the back end holds it. */
    data class DeviceSnapshot(
        val deviceId: String,
        val rowId: Int,
        val heartbeatCount: Int,
        val lastHeartbeat: JSONObject?,
        val presenceMode: String,
        val heartbeatIntervalSec: Int,
        val settingsRev: Long,
        val prizeConfigRevision: Long,
        val prizeConfig: JSONObject?,
        val pendingRebootNonce: String?,
        val pendingClearCreditsNonce: String?,
        /** (nonce, result) of every reboot ack received, in order. */
        val rebootAcks: List<Pair<String, String>>,
        /** (nonce, result) of every clear-credits ack received, in order. */
        val clearCreditsAcks: List<Pair<String, String>>,
        /** order_no → coins still waiting to be acked. */
        val pendingCredits: Map<String, Int>,
        val ackedOrderNos: List<String>,
    )

    private class Device(val deviceId: String, val rowId: Int) {
        var heartbeatCount = 0
        var lastHeartbeat: JSONObject? = null
        var presenceMode = "http"
        var heartbeatIntervalSec = 60
        var faWawaDeviceId: String? = null
        var settingsRev = 0L
        /** Remote app settings keys (show_nav_bar, admin_password, schedule_reboot_*). */
        val settings = JSONObject()
        var prizeConfigRevision = 0L
        var prizeConfig: JSONObject? = null
        /** The revision last set through [setPrizeDispense], pushed while the device is behind it. */
        var pushedPrizeRevision = 0L
        var grandVending: JSONObject? = null
        var attract: JSONObject? = null
        var pendingRebootNonce: String? = null
        var pendingClearCreditsNonce: String? = null
        val rebootAcks = mutableListOf<Pair<String, String>>()
        val clearCreditsAcks = mutableListOf<Pair<String, String>>()
        val credits = LinkedHashMap<String, Int>()
        val ackedOrderNos = mutableListOf<String>()
    }

    private val lock: java.lang.Object = java.lang.Object()
    private val devices = LinkedHashMap<String, Device>()
    private val received = mutableListOf<Request>()
    private val failures = HashMap<String, Int>()
    private val nextRowId = AtomicInteger(1)
    private val nextSeq = AtomicInteger(1)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend-stub").apply { isDaemon = true }
    }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(bindAddress, port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        executor = this@BackendStub.executor
        createContext("/") { ex -> handle(ex) }
    }

    /** Folder served to GET/HEAD of any path the back end does not otherwise answer. */
    @Volatile
    var filesRoot: File? = null

    /** Runs on the server's thread before a heartbeat's reply is sent: a request in flight. */
    @Volatile
    var beforeHeartbeatReply: (() -> Unit)? = null

    /** The bound port (useful when 0 was given). */
    val port: Int get() = server.address.port

    fun start(): BackendStub {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- recorded requests ----

    val requests: List<Request> get() = synchronized(lock) { received.toList() }

    fun requests(path: String): List<Request> = synchronized(lock) { received.filter { it.path == path } }

    /** Bodies of the heartbeats received, optionally only one device's. */
    fun heartbeats(deviceId: String? = null): List<JSONObject> =
        requests.filter { it.method == "POST" && it.path in HEARTBEAT_PATHS }
            .mapNotNull { it.json() }
            .filter { deviceId == null || it.optString("device_id") == deviceId }

    /** Waits until at least [count] requests on [path] match [predicate]; returns them (maybe fewer on timeout). */
    fun awaitRequests(
        path: String,
        count: Int = 1,
        timeoutMs: Long = 10_000L,
        predicate: (Request) -> Boolean = { true },
    ): List<Request> {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                val hits = received.filter { it.path == path && predicate(it) }
                val left = end - System.currentTimeMillis()
                if (hits.size >= count || left <= 0) return hits
                lock.wait(left)
            }
        }
    }

    fun clearRequests() = synchronized(lock) { received.clear() }

    // ---- failures ----

    /** Answers every request on [path] with HTTP [status] (an error body) until cleared with null. */
    fun failPath(path: String, status: Int?) = synchronized(lock) {
        if (status == null) failures.remove(path) else failures[path] = status
    }

    // ---- device state ----

    fun device(deviceId: String): DeviceSnapshot? = synchronized(lock) {
        devices[deviceId]?.let { d ->
            DeviceSnapshot(
                d.deviceId, d.rowId, d.heartbeatCount, d.lastHeartbeat?.let { JSONObject(it.toString()) },
                d.presenceMode, d.heartbeatIntervalSec, d.settingsRev, d.prizeConfigRevision,
                d.prizeConfig?.let { JSONObject(it.toString()) }, d.pendingRebootNonce,
                d.pendingClearCreditsNonce, d.rebootAcks.toList(), d.clearCreditsAcks.toList(),
                LinkedHashMap(d.credits), d.ackedOrderNos.toList(),
            )
        }
    }

    /** The row id the back end gives [deviceId] (assigned on first sight). */
    fun rowIdOf(deviceId: String): Int = synchronized(lock) { dev(deviceId).rowId }

    fun setPresenceMode(deviceId: String, mode: String) = synchronized(lock) {
        dev(deviceId).presenceMode = mode
    }

    fun setHeartbeatIntervalSec(deviceId: String, sec: Int) = synchronized(lock) {
        dev(deviceId).heartbeatIntervalSec = sec
    }

    fun setFaWawaDeviceId(deviceId: String, id: String?) = synchronized(lock) {
        dev(deviceId).faWawaDeviceId = id
    }

    /**
     * Remote app settings: each non-null value is stored, and the settings revision goes up by
     * one. Returns the new settings_rev.
     */
    fun setRemoteSettings(
        deviceId: String,
        showNavBar: Boolean? = null,
        adminPassword: String? = null,
        scheduleRebootEnabled: Boolean? = null,
        scheduleRebootHhmm: String? = null,
    ): Long = synchronized(lock) {
        val d = dev(deviceId)
        showNavBar?.let { d.settings.put("show_nav_bar", it) }
        adminPassword?.let { d.settings.put("admin_password", it) }
        scheduleRebootEnabled?.let { d.settings.put("schedule_reboot_enabled", it) }
        scheduleRebootHhmm?.let { d.settings.put("schedule_reboot_hhmm", it) }
        d.settingsRev += 1
        d.settingsRev
    }

    /**
     * A prize config edited on the back end (keys as the heartbeat's prize_dispense: small_prize_enabled,
     * small_prize_device, grand_lane_devices, grand_all_lanes_device, grand_failover_enabled,
     * round_seconds, coin_start_enabled). Its revision is newer than anything seen (at least now in
     * ms), so the device adopts it. Returns the revision.
     */
    fun setPrizeDispense(deviceId: String, config: JSONObject): Long = synchronized(lock) {
        val d = dev(deviceId)
        val sent = d.lastHeartbeat?.optLong("prize_config_revision", 0L) ?: 0L
        val rev = maxOf(System.currentTimeMillis(), d.prizeConfigRevision + 1, sent + 1)
        d.prizeConfig = JSONObject(config.toString()).apply { remove("revision") }
        d.prizeConfigRevision = rev
        d.pushedPrizeRevision = rev
        rev
    }

    /** Grand vending config (keys of prize_dispense.grand_vending); null removes it. */
    fun setGrandVending(deviceId: String, grandVending: JSONObject?) = synchronized(lock) {
        dev(deviceId).grandVending = grandVending?.let { JSONObject(it.toString()) }
    }

    /** Attract labels (five lanes, all-lanes, small). */
    fun setAttractLabels(deviceId: String, laneLabels: List<String>, allLabel: String, smallLabel: String) =
        synchronized(lock) {
            dev(deviceId).attract = JSONObject()
                .put("attract_labels", JSONArray(laneLabels))
                .put("attract_all_label", allLabel)
                .put("attract_small_label", smallLabel)
        }

    /** Queues a remote reboot; the nonce is offered on every heartbeat until the device acks it. */
    fun requestReboot(deviceId: String, nonce: String = "rb-${nextSeq.getAndIncrement()}"): String =
        synchronized(lock) {
            dev(deviceId).pendingRebootNonce = nonce
            nonce
        }

    /** Queues a remote clear-credits; offered on every heartbeat until acked. */
    fun requestClearCredits(deviceId: String, nonce: String = "cc-${nextSeq.getAndIncrement()}"): String =
        synchronized(lock) {
            dev(deviceId).pendingClearCreditsNonce = nonce
            nonce
        }

    /** A pay-by-phone credit waiting for the device; returns its order number. */
    fun addCredit(deviceId: String, coins: Int, orderNo: String = "ord-${nextSeq.getAndIncrement()}"): String =
        synchronized(lock) {
            dev(deviceId).credits[orderNo] = coins
            orderNo
        }

    /** Bodies of the prize vend requests received. */
    fun vends(): List<JSONObject> =
        requests.filter { it.method == "POST" && it.path in VEND_PATHS }.mapNotNull { it.json() }

    /** Bodies of the reports POSTed on [path] (e.g. [PRIZE_ROUND_PATH], [MATCH_ROUND_PATH]). */
    fun reports(path: String): List<JSONObject> =
        requests(path).filter { it.method == "POST" }.mapNotNull { it.json() }

    // ---- HTTP ----

    private fun dev(deviceId: String): Device =
        devices.getOrPut(deviceId) { Device(deviceId, nextRowId.getAndIncrement()) }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = ex.requestURI.rawPath
            val req = Request(
                ex.requestMethod.uppercase(),
                ex.requestHeaders.getFirst("Host").orEmpty(),
                path,
                parseQuery(ex.requestURI.rawQuery),
                body,
                System.currentTimeMillis(),
            )
            val forced = synchronized(lock) {
                received.add(req)
                lock.notifyAll()
                failures[path]
            }
            if (forced != null) {
                sendJson(ex, forced, JSONObject().put("ok", false).put("error", "HTTP $forced on $path"))
                return
            }
            when {
                req.method == "POST" && path in HEARTBEAT_PATHS -> heartbeat(ex, req)
                req.method == "GET" && path == CREDITS_PATH -> pollCredits(ex, req)
                req.method == "POST" && path == CREDITS_ACK_PATH -> ackCredits(ex, req)
                req.method == "POST" && path in VEND_PATHS -> vend(ex, req)
                req.method == "POST" -> report(ex, req)
                req.method == "GET" || req.method == "HEAD" -> serveFile(ex, req)
                else -> sendJson(ex, 405, JSONObject().put("ok", false).put("error", "method ${req.method}"))
            }
        } catch (t: Throwable) {
            runCatching { sendJson(ex, 500, JSONObject().put("ok", false).put("error", t.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun heartbeat(ex: HttpExchange, req: Request) {
        val hb = req.json()
        val deviceId = hb?.optString("device_id", "")?.trim().orEmpty()
        if (hb == null || deviceId.isEmpty()) {
            sendJson(ex, 400, JSONObject().put("ok", false).put("error", "device_id required"))
            return
        }
        val reply = synchronized(lock) {
            val d = dev(deviceId)
            d.heartbeatCount++
            d.lastHeartbeat = hb
            // Acks: a pending nonce echoed back is done and no longer offered.
            val rebootAck = hb.optString("reboot_ack", "").trim()
            if (rebootAck.isNotEmpty()) {
                d.rebootAcks.add(rebootAck to hb.optString("reboot_ack_result", ""))
                if (d.pendingRebootNonce == rebootAck) d.pendingRebootNonce = null
            }
            val clearAck = hb.optString("clear_credits_ack", "").trim()
            if (clearAck.isNotEmpty()) {
                d.clearCreditsAcks.add(clearAck to hb.optString("clear_credits_ack_result", ""))
                if (d.pendingClearCreditsNonce == clearAck) d.pendingClearCreditsNonce = null
            }
            // A prize config sent by the device is adopted when its revision is newer.
            val sentRev = hb.optLong("prize_config_revision", 0L)
            val sentCfg = hb.optJSONObject("prize_dispense")
            if (sentCfg != null) {
                val rev = sentCfg.optLong("revision", sentRev)
                if (rev > d.prizeConfigRevision) {
                    d.prizeConfig = JSONObject(sentCfg.toString()).apply { remove("revision") }
                    d.prizeConfigRevision = rev
                }
            }

            val out = JSONObject()
                .put("ok", true)
                .put("id", d.rowId)
                .put("device_id", d.deviceId)
                .put("presence_mode", d.presenceMode)
                .put("heartbeat_interval_sec", d.heartbeatIntervalSec)
                .put("prize_config_revision", d.prizeConfigRevision)
                .put("settings_rev", d.settingsRev)
            d.faWawaDeviceId?.let { out.put("fa_wawa_device_id", it) }
            d.settings.keys().forEach { k -> out.put(k, d.settings.get(k)) }
            d.pendingRebootNonce?.let { out.put("pending_reboot_nonce", it) }
            d.pendingClearCreditsNonce?.let { out.put("pending_clear_credits_nonce", it) }
            // prize_dispense goes out while the device is behind a back-end edit, or when there are
            // vending/attract settings to deliver.
            val behind = d.pushedPrizeRevision > 0L && sentRev < d.pushedPrizeRevision
            if (behind || d.grandVending != null || d.attract != null) {
                val pd = JSONObject(d.prizeConfig?.toString() ?: "{}")
                    .put("revision", d.prizeConfigRevision)
                d.grandVending?.let { pd.put("grand_vending", it) }
                d.attract?.let { a -> a.keys().forEach { k -> pd.put(k, a.get(k)) } }
                out.put("prize_dispense", pd)
            }
            out
        }
        beforeHeartbeatReply?.invoke()
        sendJson(ex, 200, reply)
    }

    private fun pollCredits(ex: HttpExchange, req: Request) {
        val deviceId = req.query["device_id"].orEmpty().trim()
        if (deviceId.isEmpty()) {
            sendJson(ex, 400, JSONObject().put("ok", false).put("error", "device_id required"))
            return
        }
        val reply = synchronized(lock) {
            val credits = devices[deviceId]?.credits.orEmpty()
            val arr = JSONArray()
            credits.forEach { (orderNo, coins) -> arr.put(JSONObject().put("order_no", orderNo).put("coins", coins)) }
            JSONObject().put("ok", true).put("credits", arr).put("coins_total", credits.values.sum())
        }
        sendJson(ex, 200, reply)
    }

    private fun ackCredits(ex: HttpExchange, req: Request) {
        val body = req.json()
        val deviceId = body?.optString("device_id", "")?.trim().orEmpty()
        val orderNos = body?.optJSONArray("order_nos")
        if (deviceId.isEmpty() || orderNos == null) {
            sendJson(ex, 400, JSONObject().put("ok", false).put("error", "device_id and order_nos required"))
            return
        }
        val reply = synchronized(lock) {
            val d = devices[deviceId]
            val acked = JSONArray()
            for (i in 0 until orderNos.length()) {
                val no = orderNos.optString(i, "")
                if (d != null && d.credits.remove(no) != null) {
                    d.ackedOrderNos.add(no)
                    acked.put(no)
                }
            }
            JSONObject().put("ok", true).put("acked", acked)
        }
        sendJson(ex, 200, reply)
    }

    private fun vend(ex: HttpExchange, req: Request) {
        val body = req.json()
        val deviceId = body?.optString("device_id", "")?.trim().orEmpty()
        val detail = body?.optString("detail", "")?.trim().orEmpty()
        if (deviceId.isEmpty() || detail.isEmpty()) {
            sendJson(ex, 400, JSONObject().put("ok", false).put("error", "device_id and detail required"))
            return
        }
        val n = vends().size
        sendJson(ex, 200, JSONObject().put("ok", true).put("vend_id", n).put("detail", detail))
    }

    private fun report(ex: HttpExchange, req: Request) {
        if (req.json() == null) {
            sendJson(ex, 400, JSONObject().put("ok", false).put("error", "JSON body required"))
            return
        }
        sendJson(ex, 200, JSONObject().put("ok", true).put("id", reports(req.path).size))
    }

    private fun serveFile(ex: HttpExchange, req: Request) {
        val root = filesRoot?.canonicalFile
        val rel = URLDecoder.decode(req.path, "UTF-8").trimStart('/')
        val file = root?.let { File(it, rel).canonicalFile }
        if (root == null || file == null || !file.path.startsWith(root.path + File.separator) || !file.isFile) {
            sendJson(ex, 404, JSONObject().put("ok", false).put("error", "not found: ${req.path}"))
            return
        }
        ex.responseHeaders.set("Content-Type", contentType(file.name))
        if (req.method == "HEAD") {
            ex.responseHeaders.set("Content-Length", file.length().toString())
            ex.sendResponseHeaders(200, -1)
            return
        }
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun sendJson(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val k = part.substringBefore('=')
            val v = part.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun contentType(name: String): String = when {
        name.endsWith(".json") -> "application/json"
        name.endsWith(".apk") -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    companion object {
        /** The heartbeat paths of every [HeartbeatEnv] (they share one path today). */
        val HEARTBEAT_PATHS: Set<String> = HeartbeatEnv.entries.map { URL(it.heartbeatUrl).path }.toSet()
        val VEND_PATHS: Set<String> = HeartbeatEnv.entries.map { URL(it.prizeVendUrl).path }.toSet()
        const val CREDITS_PATH = "/dpp2/app-credits"
        const val CREDITS_ACK_PATH = "/dpp2/app-credits/ack"
        /** Where DppPrizeRoundReporter / DppMatchRoundReporter post (H-games' net/ reporters). */
        const val PRIZE_ROUND_PATH = "/dpp2/prize-round"
        const val MATCH_ROUND_PATH = "/dpp2/match-round"
    }
}
