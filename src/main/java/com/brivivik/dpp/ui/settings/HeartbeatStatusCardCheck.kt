/*
 * Runs one heartbeat test for the settings card and reports the outcome as display text through
 * the callback, sending nothing while sync is paused.
 */
package com.brivivik.dpp.ui.settings

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppHeartbeatHolder

/**
 * 測試送出一次心跳，並以文字回報結果；暫停同步時不送出。
 */
internal suspend fun heartbeatStatusCardCheck(
    syncPaused: Boolean,
    preferences: DppPreferences,
    onHeartbeatStatusChange: (String) -> Unit,
) {
    // Either the passed-in flag or the stored preference is enough to block the test.
    if (syncPaused || preferences.syncPaused) {
        onHeartbeatStatusChange("已暫停同步：請先關閉「暫停同步」再測試")
        return
    }
    val r = DppHeartbeatHolder.reporter
    // A null reporter counts as failure without sending, and the failure text then falls back to
    // "無 reporter".
    val ok = (r != null) && r.sendOnce()
    val msg = if (ok) {
        buildString {
            append("剛測試成功")
            // Only a positive row id is printed; zero or negative shows the placeholder.
            if (preferences.machineRowId > 0) append(" · /d/").append(preferences.machineRowId)
            else append(" · /d=（尚無）")
            append(" · fa_wawa=").append(preferences.faWawaDeviceId.ifEmpty { "（無）" })
        }
    } else {
        "剛測試失敗：${DppHeartbeatHolder.reporter?.lastError ?: "無 reporter"}"
    }
    onHeartbeatStatusChange(msg)
}
