/*
 * Renders a Wi‑Fi settings card that shows live connection status, toggles the radio, opens the
 * system Wi‑Fi panel, runs an optional in‑app scan, and saves or connects with credentials kept in
 * DppPreferences. WifiCard owns every piece of UI state as remembered MutableState values and
 * hands them to top-level helper functions that read and write them directly. A LaunchedEffect
 * refreshes the DppWifiStatus snapshot every 1.5 s while the card is composed. An in-app scan may
 * have to wait for a permission prompt, so a pending flag carries the request across to the
 * permission callback. After returning from the system panel, the navigation bar is re-hidden and
 * the connected SSID is copied into preferences and the fields.
 */
package com.brivivik.dpp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppWifiScanAp
import com.brivivik.dpp.net.DppWifiSnapshot
import com.brivivik.dpp.net.DppWifiStatus
import com.brivivik.dpp.ui.DppSystemUi
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds one TextFieldColors and shares it between both text fields; padding is applied before
 * verticalScroll, so it stays outside the scrolling content.
 */
@Composable
fun WifiSettingsTab(preferences: DppPreferences) {
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = DppColors.Cream,
        unfocusedTextColor = DppColors.Cream,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        cursorColor = DppColors.Amber,
        focusedBorderColor = DppColors.Orange,
        unfocusedBorderColor = DppColors.CreamMuted.copy(alpha = 0.4f),
        focusedLabelColor = DppColors.Amber,
        unfocusedLabelColor = DppColors.CreamMuted
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        WifiCard(preferences, textFieldColors)
    }
}

/**
 * Holds all card state with remember, not rememberSaveable, so typed SSID/password, scan results
 * and messages survive recomposition but are rebuilt from preferences after the composable leaves
 * and re-enters composition.
 */
@Composable
private fun WifiCard(preferences: DppPreferences, textFieldColors: TextFieldColors) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity; the helpers then skip launcher-based paths
    // and nav-bar hiding.
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    // The first snapshot is taken synchronously during the first composition, before the polling
    // loop starts.
    val snapshot = remember { mutableStateOf(DppWifiStatus.snapshot(context)) }
    val ssid = remember { mutableStateOf(preferences.wifiSsid) }
    val pwd = remember { mutableStateOf(preferences.wifiPassword) }
    val message = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    val scanList = remember { mutableStateOf(emptyList<DppWifiScanAp>()) }
    // Trimmed copy of the SSID used only to highlight the matching scan row by exact equality with
    // item.ssid.
    val selectedSsid = remember { mutableStateOf(preferences.wifiSsid.trim()) }
    // Set when a scan was asked for but permission was missing, so the permission callback knows
    // whether to start the scan.
    val scanPending = remember { mutableStateOf(false) }

    // The result code is ignored: any return from the system screen, including a cancel, triggers
    // the refresh.
    val systemWifiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshAfterSystemWifi(
            scope = scope,
            activity = activity,
            context = context,
            preferences = preferences,
            snapshot = snapshot,
            ssid = ssid,
            selectedSsid = selectedSsid,
            message = message
        )
    }

    // One granted entry in the result is enough, and hasScanPermission is checked again as a
    // second source of truth.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.any { it } || DppWifiStatus.hasScanPermission(context)
        if (granted && scanPending.value) {
            scanPending.value = false
            performScan(scope, scanning, message, context, scanList)
        } else if (!granted) {
            scanPending.value = false
            message.value = "無權限做 App 掃描。請改用「系統 Wi\u2011Fi 面板」（不需掃描權限）。"
        }
    }

    // Poll the connection status while the card is shown.
    LaunchedEffect(Unit) {
        // Runs until the LaunchedEffect is cancelled when the card leaves composition; each pass
        // calls snapshot on the main dispatcher.
        while (true) {
            snapshot.value = DppWifiStatus.snapshot(context)
            delay(1500)
        }
    }

    WifiSectionCard {
        Text("Wi\u2011Fi", color = DppColors.Cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "建議用系統面板找熱點並連線。面板開啟期間若仍短暫見到導覽列，屬系統 Settings 介面（App 無法完全關掉）；返回後會自動再隱藏。",
            color = DppColors.CreamMuted,
            fontSize = 13.sp
        )

        Spacer(Modifier.height(12.dp))
        WifiStatusLines(snapshot.value)
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f)) {
                Text(
                    if (snapshot.value.radioEnabled) "Wi\u2011Fi 射頻：ON" else "Wi\u2011Fi 射頻：OFF",
                    color = DppColors.Cream,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The switch is bound to the snapshot, not to local state, so it only moves once a
            // fresh snapshot reports the new radio state, here or on the next poll.
            WifiSwitch(
                checked = snapshot.value.radioEnabled,
                onCheckedChange = { on ->
                    scope.launch {
                        DppWifiStatus.setWifiEnabled(context, on)
                        snapshot.value = DppWifiStatus.snapshot(context)
                    }
                }
            )
        }

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                openSystemWifi(
                    activity = activity,
                    launcher = systemWifiLauncher,
                    context = context,
                    preferences = preferences,
                    scope = scope,
                    message = message,
                    snapshot = snapshot,
                    ssid = ssid,
                    selectedSsid = selectedSsid
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.Orange)
        ) { Text("系統 Wi\u2011Fi 面板", fontWeight = FontWeight.Bold) }
        Text(
            "會叫出 Android 內建列表（掃描／輸入密碼／連線都由系統處理）",
            color = DppColors.CreamMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )

        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Disabled while scanning; startInAppScan and performScan also return early on that
            // flag.
            Button(
                onClick = {
                    startInAppScan(context, activity, permLauncher, scanning, scanPending, message, scope, scanList)
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.Stone),
                enabled = !scanning.value
            ) {
                Text(
                    if (scanning.value) "掃描中…" else "App 內掃描（備用）",
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The count uses the full list size, while the list below shows at most 24 rows.
            if (scanList.value.isNotEmpty()) {
                Text(
                    "${scanList.value.size} 個",
                    color = DppColors.Amber,
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
            }
        }
        if (scanList.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DppColors.Stone.copy(alpha = 0.55f))
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the first 24 access points are rendered, in the order returned by the scan.
                scanList.value.take(24).forEach { item ->
                    val selected = item.ssid == selectedSsid.value
                    // Tapping a row copies its SSID into both the field and the highlight state,
                    // then decides what to do with the password field.
                    ScanApRow(
                        item = item,
                        selected = selected,
                        onClick = {
                            selectedSsid.value = item.ssid
                            ssid.value = item.ssid
                            if (!item.secured) {
                                pwd.value = ""
                            } else if (item.ssid == preferences.wifiSsid) {
                                pwd.value = preferences.wifiPassword
                            } else if (!selected) {
                                pwd.value = ""
                            }
                            message.value = "已選「${item.ssid}」${if (item.secured) "，請輸入密碼" else "（開放網路）"}"
                        }
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("本機記住（自動重連／A133）", color = DppColors.Amber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Editing the SSID also updates the highlight, so a row whose SSID equals the trimmed text
        // lights up.
        OutlinedTextField(
            value = ssid.value,
            onValueChange = { ssid.value = it; selectedSsid.value = it.trim() },
            label = { Text("SSID") },
            placeholder = { Text("Wi\u2011Fi SSID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = textFieldColors
        )
        Spacer(Modifier.height(10.dp))
        // PasswordVisualTransformation only masks the display; the plain text stays in pwd and is
        // written to preferences on save.
        OutlinedTextField(
            value = pwd.value,
            onValueChange = { pwd.value = it },
            label = { Text("Password") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            colors = textFieldColors
        )

        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    saveCreds(preferences, ssid, pwd, selectedSsid, message)
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.Stone)
            ) { Text("儲存", fontWeight = FontWeight.SemiBold) }
            // The early return blocks a second tap while a connect is running, even before
            // recomposition disables the button.
            Button(
                onClick = {
                    if (connecting.value) return@Button
                    saveCreds(preferences, ssid, pwd, selectedSsid, message, showMessage = false)
                    connecting.value = true
                    message.value = "App 連線中…"
                    scope.launch {
                        // The string returned by connect becomes the message shown below the
                        // buttons, replacing the in-progress text.
                        message.value = DppWifiStatus.connect(context, preferences)
                        snapshot.value = DppWifiStatus.snapshot(context)
                        connecting.value = false
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.Orange),
                enabled = !connecting.value
            ) {
                Text(
                    if (connecting.value) "連線中…" else "App 連線",
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // A blank message hides the status line entirely.
        if (message.value.isNotBlank()) {
            Text(
                message.value,
                color = DppColors.Amber,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * Does nothing when there is no activity or the user has chosen to show the system navigation bar.
 * Otherwise it reapplies immersive mode at once and again after delays that add up, at about 50,
 * 200, 550, 1250 and 2450 ms, in a coroutine tied to the card's scope.
 */
private fun keepNavHidden(
    activity: ComponentActivity?,
    preferences: DppPreferences,
    scope: CoroutineScope
) {
    if (activity == null || preferences.showSystemNavigationBar) return
    DppSystemUi.reapplyImmersiveIfNeeded(activity, false)
    // Re-hide the navigation bar a few times while the system UI settles.
    scope.launch {
        for (ms in longArrayOf(50L, 150L, 350L, 700L, 1200L)) {
            delay(ms)
            DppSystemUi.reapplyImmersiveIfNeeded(activity, false)
        }
    }
}

/**
 * Runs after the system Wi‑Fi screen returns or is opened without a launcher. It starts one
 * nav-hiding sequence immediately and a second one 400 ms later, then takes a fresh snapshot and
 * asks DppWifiStatus to store the connected SSID in preferences. A non-null result is copied into
 * both SSID states and reported with the current IPv4, or a waiting note when the IP is still
 * null; null gives a generic "returned" message.
 */
private fun refreshAfterSystemWifi(
    scope: CoroutineScope,
    activity: ComponentActivity?,
    context: Context,
    preferences: DppPreferences,
    snapshot: MutableState<DppWifiSnapshot>,
    ssid: MutableState<String>,
    selectedSsid: MutableState<String>,
    message: MutableState<String>
) {
    keepNavHidden(activity, preferences, scope)
    scope.launch {
        delay(400)
        keepNavHidden(activity, preferences, scope)
        snapshot.value = DppWifiStatus.snapshot(context)
        val synced = DppWifiStatus.syncConnectedSsidToPrefs(context, preferences)
        if (synced != null) {
            ssid.value = synced
            selectedSsid.value = synced
            val ip = snapshot.value.ipv4
            message.value =
                "系統已連上「$synced」· IP ${if (ip == null) "取得中…" else ip}（密碼由系統保存；下方密碼欄供 A133／自動重連）"
        } else {
            message.value = "已返回。若剛在系統面板連線，請稍等再看上方狀態。"
        }
    }
}

/**
 * Picks the inline Wi‑Fi panel on API 29 and later and the full Wi‑Fi settings screen below that.
 * With an activity, the launcher is used and the refresh happens in its result callback. Without
 * one, openSystemWifiPicker is used and the refresh starts at once, because no result callback
 * will arrive.
 */
private fun openSystemWifi(
    activity: ComponentActivity?,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    preferences: DppPreferences,
    scope: CoroutineScope,
    message: MutableState<String>,
    snapshot: MutableState<DppWifiSnapshot>,
    ssid: MutableState<String>,
    selectedSsid: MutableState<String>
) {
    keepNavHidden(activity, preferences, scope)
    message.value = "開啟系統 Wi\u2011Fi 面板…"
    val intent = if (Build.VERSION.SDK_INT >= 29) {
        Intent(Settings.Panel.ACTION_WIFI)
    } else {
        Intent(Settings.ACTION_WIFI_SETTINGS)
    }
    // Any Throwable from launching falls back to openSystemWifiPicker, and the exception text is
    // shown only if that fallback also fails.
    try {
        if (activity != null) {
            launcher.launch(intent)
        } else {
            val opened = DppWifiStatus.openSystemWifiPicker(context)
            message.value = if (opened) "已開啟系統 Wi\u2011Fi" else "無法開啟系統 Wi\u2011Fi 設定"
            if (opened) {
                refreshAfterSystemWifi(
                    scope = scope,
                    activity = activity,
                    context = context,
                    preferences = preferences,
                    snapshot = snapshot,
                    ssid = ssid,
                    selectedSsid = selectedSsid,
                    message = message
                )
            }
        }
    } catch (e: Throwable) {
        val opened = DppWifiStatus.openSystemWifiPicker(context)
        message.value = if (opened) "已開啟系統 Wi\u2011Fi 設定" else "無法開啟系統 Wi\u2011Fi：${e.message}"
        if (opened) {
            refreshAfterSystemWifi(
                scope = scope,
                activity = activity,
                context = context,
                preferences = preferences,
                snapshot = snapshot,
                ssid = ssid,
                selectedSsid = selectedSsid,
                message = message
            )
        }
    }
}

/**
 * Starts a scan unless one is running. The scan runs on Dispatchers.IO inside runCatching, so
 * exceptions become onFailure instead of escaping the coroutine. scanning is cleared before the
 * result is handled, and a failure keeps the previous scanList.
 */
private fun performScan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    scanList: MutableState<List<DppWifiScanAp>>
) {
    if (scanning.value) return
    scanning.value = true
    message.value = "App 內掃描中…"
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching { DppWifiStatus.scan(context) }
        }
        scanning.value = false
        result.fold(
            onSuccess = { list ->
                scanList.value = list
                message.value = if (list.isEmpty()) {
                    "App 掃描無結果。請改用上方「系統 Wi\u2011Fi 面板」選熱點。"
                } else {
                    "App 掃描：${list.size} 個熱點"
                }
            },
            onFailure = { t ->
                message.value = "App 掃描失敗：${t.message ?: t}。請改用「系統 Wi\u2011Fi 面板」。"
            }
        )
    }
}

/**
 * Writes the field values to preferences, then reads wifiSsid back so the field and highlight show
 * what was actually stored. wifiPwdType becomes 0 for an empty password and 2 otherwise; for
 * example, an open network saved with a blank password stores 0. The SSID itself is stored
 * untrimmed.
 */
private fun saveCreds(
    preferences: DppPreferences,
    ssid: MutableState<String>,
    pwd: MutableState<String>,
    selectedSsid: MutableState<String>,
    message: MutableState<String>,
    showMessage: Boolean = true
) {
    preferences.wifiSsid = ssid.value
    preferences.wifiPassword = pwd.value
    preferences.wifiPwdType = if (pwd.value.isEmpty()) 0 else 2
    ssid.value = preferences.wifiSsid
    selectedSsid.value = preferences.wifiSsid.trim()
    if (showMessage) {
        message.value = "已儲存 SSID／密碼（供自動重連／A133）"
    }
}

/**
 * Entry point for the in-app scan button. scanRequested is the card's scanPending flag. Without
 * permission it either requests the permissions and marks the scan pending, or shows a message
 * when no activity can host the prompt. It always returns in that case, so the scan then starts
 * only from the permission callback.
 */
private fun startInAppScan(
    context: Context,
    activity: ComponentActivity?,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scanning: MutableState<Boolean>,
    scanRequested: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    scanList: MutableState<List<DppWifiScanAp>>
) {
    if (scanning.value) return
    if (!DppWifiStatus.hasScanPermission(context)) {
        if (activity != null) {
            scanRequested.value = true
            launcher.launch(DppWifiStatus.scanPermissionNames())
        } else {
            message.value = "無法請求權限。請改用「系統 Wi\u2011Fi 面板」。"
        }
        return
    }
    performScan(scope, scanning, message, context, scanList)
}

/**
 * Draws one scan result; a selected row gets a tinted orange background and an orange border, and
 * an unselected row gets a transparent border of the same width so the layout does not shift.
 */
@Composable
private fun ScanApRow(
    item: DppWifiScanAp,
    selected: Boolean,
    onClick: () -> Unit
) {
    val bg = if (selected) DppColors.Orange.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.18f)
    val border = if (selected) DppColors.Orange else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.ssid,
                color = DppColors.Cream,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The subtitle combines security state with the bucket from signalLabel, while the
            // trailing text shows the raw level in dBm.
            Text(
                if (item.secured) "需要密碼 · ${signalLabel(item.level)}" else "開放網路 · ${signalLabel(item.level)}",
                color = DppColors.CreamMuted,
                fontSize = 12.sp
            )
        }
        Text("${item.level} dBm", color = DppColors.Amber, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(4.dp))
    }
}

/**
 * Buckets a dBm level with inclusive bounds: -55 and above is strong, -56 to -70 is medium, and
 * -71 and below is weak. For example, -70 gives medium and -71 gives weak.
 */
private fun signalLabel(level: Int): String = when {
    level >= -55 -> "訊號強"
    level >= -70 -> "訊號中"
    else -> "訊號弱"
}

/**
 * Shows connected state, SSID and IPv4 from one snapshot; a null SSID shows the "not connected"
 * text, a blank one the "unknown" text, and a null IPv4 an em dash in a muted color.
 */
@Composable
private fun WifiStatusLines(snap: DppWifiSnapshot) {
    Text(
        if (snap.connected) "已連線" else "未連線",
        color = if (snap.connected) Color(0xFF4ADE80) else DppColors.Orange,
        fontSize = 22.sp,
        fontWeight = FontWeight.Black
    )
    Text(
        "SSID：${snap.ssid?.ifBlank { "（未知）" } ?: "（未連線）"}",
        color = DppColors.Cream,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
    Text(
        "IP：${snap.ipv4 ?: "\u2014"}",
        color = if (snap.ipv4 != null) DppColors.Amber else DppColors.CreamMuted,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 2.dp)
    )
}

/**
 * Rounded, semi-opaque container that lays out the card's children top to bottom with 20 dp inner
 * padding.
 */
@Composable
private fun WifiSectionCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.StoneSoft.copy(alpha = 0.9f))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) { content() }
}

/**
 * Material3 Switch with theme colors; it keeps no state of its own, so the caller's checked value
 * decides its position.
 */
@Composable
private fun WifiSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = DppColors.Cream,
            checkedTrackColor = DppColors.Orange,
            uncheckedThumbColor = DppColors.CreamMuted,
            uncheckedTrackColor = DppColors.Stone
        )
    )
}
