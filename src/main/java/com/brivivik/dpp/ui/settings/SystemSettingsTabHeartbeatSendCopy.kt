package com.brivivik.dpp.ui.settings

import com.brivivik.dpp.net.DppHeartbeatHolder

/**
 * 經 [DppHeartbeatHolder] 觸發一次心跳；結果與例外皆忽略。
 */
internal suspend fun systemSettingsTabHeartbeatSendCopy() {
    // A null reporter sends nothing; thrown failures never reach the caller.
    runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
}
