/*
 * Asks CoinPayQr to refresh its QR cache from the app context and preferences, and swallows any
 * thrown error.
 */
package com.brivivik.dpp.ui.settings

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.coin.CoinPayQr

/**
 * 依目前偏好設定更新投幣 QR 快取；例外皆忽略。
 */
internal suspend fun systemSettingsTabCoinQrRefresh(preferences: DppPreferences) {
    runCatching { CoinPayQr.refreshCacheIfNeeded(preferences.appContext(), preferences) }
}
