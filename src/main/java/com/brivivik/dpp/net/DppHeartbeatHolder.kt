package com.brivivik.dpp.net

/**
 * 全程序共用的心跳上報器；由 DppApp 建立並放入，其他畫面與遠端指令由此取用。
 */
object DppHeartbeatHolder {
    @Volatile
    var reporter: DppHeartbeatReporter? = null
}
