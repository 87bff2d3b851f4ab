package com.brivivik.dpp.update

/**
 * Metadata of a remote agent APK release.
 */
data class RemoteAgentRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val minSupportedVersionCode: Int = 0,
)
