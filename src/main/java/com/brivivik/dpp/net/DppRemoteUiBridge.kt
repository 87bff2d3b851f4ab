package com.brivivik.dpp.net

/**
 * 远程 → 前台 Activity 回调（清除投币 / 显示导航栏等）。
 */
object DppRemoteUiBridge {
    @Volatile
    var onShowNavigationBarChanged: ((Boolean) -> Unit)? = null

    @Volatile
    var onClearCreditCoins: (() -> Unit)? = null
}
