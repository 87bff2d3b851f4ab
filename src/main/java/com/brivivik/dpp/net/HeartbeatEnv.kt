package com.brivivik.dpp.net

import com.brivivik.dpp.BuildConfig
import java.net.URL

/**
 * 心跳／API 環境。[prefsKey] 即 DppPreferences.heartbeatEnv 所存之值；
 * 其他端點（上分、出貨、付款頁）與心跳位於同一主機。
 */
enum class HeartbeatEnv(
    val prefsKey: String,
    val label: String,
    val heartbeatUrl: String,
) {
    Production("production", "Production", BuildConfig.HEARTBEAT_URL_PRODUCTION),
    Uat("uat", "UAT", BuildConfig.HEARTBEAT_URL_UAT),
    AppTest("app_test", "APP Test", BuildConfig.HEARTBEAT_URL_APP_TEST);

    /** 心跳主機的根網址，例如 https://admin.backend-prod.example。 */
    val payApiBaseUrl: String
        get() = URL(heartbeatUrl).let { "${it.protocol}://${it.authority}" }

    val prizeVendUrl: String
        get() = "$payApiBaseUrl/dpp2/prize-vend"

    /** 手機付款上分頁（QR 內容），以伺服器端機台列 id 區分。 */
    fun coinPayUrl(rowId: String): String = "$payApiBaseUrl/d/$rowId"

    companion object {
        /** 未知的 key 視為 Production，與 DppPreferences.heartbeatEnv 的 setter 一致。 */
        fun fromPrefsKey(key: String): HeartbeatEnv =
            entries.firstOrNull { it.prefsKey == key.trim().lowercase() } ?: Production
    }
}
