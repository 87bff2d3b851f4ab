/*
 * Renders a settings panel for downloading and installing two APKs by hand: an update for this
 * app, and a separate agent app whose latest release is looked up first. Button taps launch
 * suspend functions in the composable's coroutine scope. Those functions report back only through
 * setter lambdas that write the panel's remembered status, busy and progress state. Both flows
 * share that state, so while either runs the buttons are disabled and the one progress bar and
 * status line follow whichever flow is active.
 */
package com.brivivik.dpp.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.ui.theme.DppColors
import com.brivivik.dpp.update.ApkUpdater
import java.io.File
import kotlinx.coroutines.launch

/**
 * Owns the shared UI state; the update address is read from preferences on each composition.
 */
@Composable
fun UpdateSettingsTab(preferences: DppPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last message from either flow; it stays null until the first tap, so no status
    // line shows before that.
    var status by remember { mutableStateOf<String?>(null) }
    // Set true by the running flow and set back to false on every return path after its permission
    // check. It disables all three buttons, so two downloads never overlap.
    var busy by remember { mutableStateOf(false) }
    // Holds a fraction from 0 to 1 written by the download callbacks, and keeps its last value
    // when the server sends no length.
    var progress by remember { mutableFloatStateOf(0f) }
    // Fall back to the built-in download location when no URL is configured
    val url = preferences.updateApkUrl.ifBlank { "https://updates.example/release/dragon.apk" }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.StoneSoft.copy(alpha = 0.9f))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Online update",
            color = DppColors.Cream,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "目前版本 v1.0.51（code 151）",
            color = DppColors.Amber,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "從伺服器下載並安裝最新 APK。僅手動更新；已關閉背景自動檢查。",
            color = DppColors.CreamMuted,
            fontSize = 13.sp,
        )
        if (busy) {
            // Clamped so that a callback reporting more bytes than the total cannot overfill the
            // bar.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = DppColors.Orange,
                trackColor = DppColors.Stone,
            )
        }
        status?.let {
            Text(it, color = DppColors.Amber, fontSize = 13.sp)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    scope.launch {
                        // The address is trimmed of surrounding whitespace so the scheme check in
                        // runUpdate tests its real start.
                        runUpdate(
                            context = context,
                            url = url.trim(),
                            setBusy = { busy = it },
                            setProgress = { progress = it },
                            setStatus = { status = it },
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = !busy && url.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DppColors.Orange,
                ),
            ) {
                Text(if (busy) "Updating..." else "Update", fontWeight = FontWeight.Bold)
            }
            // Opens the system screen for granting install permission, and can be used before any
            // update is tried.
            OutlinedButton(
                onClick = { ApkUpdater.openInstallPermissionSettings(context) },
                modifier = Modifier.height(52.dp),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Permission")
            }
        }
        Text(
            "Support（Remote Agent）",
            modifier = Modifier.padding(top = 8.dp),
            color = DppColors.Cream,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "下載安裝最新 Remote Agent（先讀 versions.json，不硬寫 APK 檔名）",
            color = DppColors.CreamMuted,
            fontSize = 13.sp,
        )
        Button(
            onClick = {
                scope.launch {
                    // No address is passed here, because the agent's download URL comes from the
                    // release record that this function fetches.
                    runRemoteAgentSupportDownload(
                        context = context,
                        setBusy = { busy = it },
                        setProgress = { progress = it },
                        setStatus = { status = it },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DppColors.Stone,
            ),
        ) {
            Text("Support Download", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Runs the agent flow in order: permission check, release lookup, skip if the installed copy is
 * current, download, package-name check, then the installer.
 */
private suspend fun runRemoteAgentSupportDownload(
    context: Context,
    setBusy: (Boolean) -> Unit,
    setProgress: (Float) -> Unit,
    setStatus: (String) -> Unit,
) {
    // Returns before busy is set, so the buttons stay usable and the user taps again after
    // granting permission in the opened screen.
    if (!ApkUpdater.canInstallPackages(context)) {
        setStatus("請先允許此 App「安裝未知應用」，再按一次 Support Download")
        ApkUpdater.openInstallPermissionSettings(context)
        return
    }
    setBusy(true)
    setProgress(0f)
    setStatus("讀取 Remote 版本目錄...")
    val releaseResult = ApkUpdater.fetchRemoteAgentLatest()
    // getOrElse is inline, so this return leaves the whole function; busy must be cleared just
    // before it.
    val release = releaseResult.getOrElse { error ->
        setStatus("Failed: ${error.message}")
        setBusy(false)
        return
    }
    // For example, versionName "2.3" gives "v2.3", while a blank name with versionCode 40 gives
    // "v40".
    val label = "v" + release.versionName.ifBlank { release.versionCode.toString() }
    // A null result always leads on to the download below.
    val installed = ApkUpdater.installedPackageVersionCode(
        context,
        "com.brivivik.remoteagent",
    )
    // Skip the download when the installed agent is already at least as new
    if (installed != null && release.versionCode > 0 && installed >= release.versionCode) {
        // This is reached with, for example, installed 151 and release 151; release 152, a null
        // installed code, or a release code of 0 or less all go on to download.
        setStatus("Remote Agent 已是最新（$label / code ${release.versionCode}）")
        setBusy(false)
        return
    }
    setStatus("Downloading Remote Agent $label...")
    // Each flow writes to its own fixed file under the cache's apk folder, so the two downloads
    // never share a path.
    val out = File(context.cacheDir, "apk/remote-agent-update.apk")
    // Progress is reported only when the total is known; for example, 3 MB of 4 MB sets 0.75.
    val dl = ApkUpdater.downloadApk(release.apkUrl, out) { downloaded, total ->
        if (total > 0L) setProgress(downloaded.toFloat() / total.toFloat())
    }
    dl.onSuccess { file ->
        // Verify the downloaded archive really is the Remote Agent before installing
        val meta = ApkUpdater.apkPackageMeta(context, file)
        // Returns inside this inline onSuccess block also exit the function and skip the final
        // setBusy(false), so each one clears busy itself.
        if (meta == null) {
            setStatus("Failed: 無法讀取下載的 APK（檔案可能損壞）")
            setBusy(false)
            return
        }
        // The first element is compared as the package name, and the second is shown as the
        // version code.
        val pkg = meta.first
        val code = meta.second
        if (pkg != "com.brivivik.remoteagent") {
            setStatus(
                "Failed: APK 套件名稱不符（$pkg，預期 com.brivivik.remoteagent）",
            )
            setBusy(false)
            return
        }
        // Forces a full bar in case the last callback fell short or the size was unknown.
        setProgress(1f)
        setStatus("Downloaded ${file.length()} bytes. Opening installer...")
        // The status changes after the installer is requested; installApk's result is not read
        // here.
        ApkUpdater.installApk(context, file)
        setStatus(
            "正在安裝 Remote Agent $label（code $code），請依系統畫面完成",
        )
    }.onFailure { err ->
        setStatus("Failed: ${err.message}")
    }
    // Clears busy after both a successful hand-off and a download failure.
    setBusy(false)
}

/**
 * Follows a shorter path than the agent flow: address check, permission check, download, then the
 * installer.
 */
private suspend fun runUpdate(
    context: Context,
    url: String,
    setBusy: (Boolean) -> Unit,
    setProgress: (Float) -> Unit,
    setStatus: (String) -> Unit,
) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        setStatus("更新位址無效")
        return
    }
    if (!ApkUpdater.canInstallPackages(context)) {
        setStatus("Allow install from this app, then tap Update again")
        ApkUpdater.openInstallPermissionSettings(context)
        return
    }
    setBusy(true)
    setProgress(0f)
    setStatus("Downloading...")
    val out = File(context.cacheDir, "apk/dragon-update.apk")
    // A total of 0 or less means the length is unknown; the bar then stays at 0 until success sets
    // it to 1.
    val result = ApkUpdater.downloadApk(url, out) { downloaded, total ->
        if (total > 0) {
            setProgress(downloaded.toFloat() / total.toFloat())
        }
    }
    result.onSuccess { file ->
        setProgress(1f)
        setStatus("Downloaded ${file.length()} bytes. Opening installer...")
        ApkUpdater.installApk(context, file)
        setStatus("已開啟系統安裝畫面，請完成安裝（需允許「未知來源」）")
    }.onFailure { error ->
        setStatus("Failed: ${error.message}")
    }
    // Runs after either outcome, since the onSuccess and onFailure blocks here contain no early
    // returns.
    setBusy(false)
}
