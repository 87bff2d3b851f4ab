/*
 * Builds the system settings tab as a scrolling column of cards for the navigation bar, sync
 * pause, idle-attract delay, machine identity and secret, heartbeat environment and status, and
 * app exit. SystemSettingsTab holds the editable drafts and the status text in remembered state,
 * and the private cards receive values and callbacks, so each card keeps no state of its own. Save
 * buttons write straight to DppPreferences and then reload the field from the preference.
 * Unpausing sync, saving a device id and changing the environment each launch a one-off heartbeat
 * through DppHeartbeatHolder.reporter. A looping effect rebuilds the status line, and the refresh
 * button can also overwrite it.
 */
package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.dpp.data.DppPreferences
import com.brivivik.dpp.net.DppHeartbeatHolder
import com.brivivik.dpp.net.HeartbeatEnv
import com.brivivik.dpp.ui.theme.DppColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SystemSettingsTab(
    preferences: DppPreferences,
    showNavigationBar: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
    onExitApp: () -> Unit,
) {
    // A digits-only draft of at most three characters, which reaches the preference only when Save
    // is pressed.
    var idleInput by remember { mutableStateOf(preferences.idleAttractSeconds.toString()) }
    // runCatching means an exception from the getter leaves the field empty instead of failing
    // composition; the HMAC draft below is loaded the same way.
    var deviceIdInput by remember { mutableStateOf(runCatching { preferences.machineDeviceId }.getOrDefault("")) }
    var deviceIdError by remember { mutableStateOf<String?>(null) }
    var hmacInput by remember { mutableStateOf(runCatching { preferences.machineHmacSecret }.getOrDefault("")) }
    // Loaded once from the stored key; after that, onEnvChange updates this state and the
    // preference together.
    var heartbeatEnv by remember {
        mutableStateOf(HeartbeatEnv.fromPrefsKey(preferences.heartbeatEnv))
    }
    // Stays empty until the first refresh runs, and the card shows a loading placeholder while it
    // is empty.
    var heartbeatStatus by remember { mutableStateOf("") }
    // Local mirror of the pause flag, flipped together with preferences.syncPaused in the
    // SyncPauseCard callback.
    var syncPaused by remember { mutableStateOf(preferences.syncPaused) }
    val scope = rememberCoroutineScope()
    // Builds the one-line summary from the pause flag, which takes precedence over online/offline,
    // then the row id or a not-synced marker, then the fa_wawa id or a placeholder, then the
    // reporter's last error if it is not blank. Example: not paused, online, rowId 42, empty
    // fa_wawa and no error give "心跳：在線 · /d/42 · fa_wawa=（無）".
    fun refreshHeartbeatStatus() {
        val reporter = DppHeartbeatHolder.reporter
        val online = preferences.isHeartbeatOnline()
        val rowId = preferences.machineRowId
        val faWawa = preferences.faWawaDeviceId.ifEmpty { "（無）" }
        val status = buildString {
            if (preferences.syncPaused) append("心跳：已暫停同步")
            else append(if (online) "心跳：在線" else "心跳：離線")
            append(if (rowId > 0) " · /d/$rowId" else " · /d=（尚未同步）")
            append(" · fa_wawa=$faWawa")
            reporter?.lastError?.takeIf { it.isNotBlank() }?.let { append(" · 錯誤：$it") }
        }
        // Skips the state write when the rebuilt text matches the current text.
        if (heartbeatStatus != status) {
            heartbeatStatus = status
        }
    }
    // Rebuilds the heartbeat summary every 5 seconds.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and recomposition does not restart it; it ends
        // only when the tab leaves composition and the effect's coroutine is cancelled at the
        // delay.
        while (true) {
            refreshHeartbeatStatus()
            delay(5_000L)
        }
    }

    // One colour set shared by every text field in the tab.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = DppColors.cream,
        unfocusedTextColor = DppColors.cream,
        focusedBorderColor = DppColors.orange,
        unfocusedBorderColor = DppColors.creamMuted.copy(alpha = 0.4f),
        cursorColor = DppColors.amber,
        focusedLabelColor = DppColors.amber,
        unfocusedLabelColor = DppColors.creamMuted,
    )

    // Scrolls vertically so every card stays reachable when the stack is taller than the space
    // available.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SystemUiCard(
            showNavigationBar = showNavigationBar,
            onShowNavigationBarChange = onShowNavigationBarChange,
        )

        // Toggling writes the local state and the preference. Unpausing also sends one heartbeat
        // straight away, while pausing sends nothing. When no reporter is registered, the safe
        // call does nothing.
        SyncPauseCard(
            syncPaused = syncPaused,
            onSyncPausedChange = { paused ->
                syncPaused = paused
                preferences.syncPaused = paused
                if (!paused) {
                    scope.launch { DppHeartbeatHolder.reporter?.sendOnce() }
                }
            },
        )

        IdleAttractCard(
            idleInput = idleInput,
            onIdleInputChange = { idleInput = it },
            preferences = preferences,
            fieldColors = fieldColors,
        )

        // Typing clears any earlier validation error. A successful save triggers a one-off
        // heartbeat through onDeviceIdSaved.
        DeviceIdentityCard(
            preferences = preferences,
            deviceIdInput = deviceIdInput,
            onDeviceIdInputChange = {
                deviceIdInput = it
                deviceIdError = null
            },
            deviceIdError = deviceIdError,
            onDeviceIdErrorChange = { deviceIdError = it },
            hmacInput = hmacInput,
            onHmacInputChange = { hmacInput = it },
            fieldColors = fieldColors,
            onDeviceIdSaved = {
                scope.launch { DppHeartbeatHolder.reporter?.sendOnce() }
            },
        )

        // Changing the environment stores its prefsKey before launching, so the heartbeat that
        // follows runs after the new key is written.
        HeartbeatStatusCard(
            preferences = preferences,
            env = heartbeatEnv,
            onEnvChange = { env ->
                heartbeatEnv = env
                preferences.heartbeatEnv = env.prefsKey
                scope.launch {
                    // Reads the pause flag from preferences when the coroutine runs; the
                    // SyncPauseCard callback keeps it equal to the local syncPaused.
                    if (!preferences.syncPaused) {
                        DppHeartbeatHolder.reporter?.sendOnce()
                    }
                }
            },
            status = heartbeatStatus,
            onStatusChange = { heartbeatStatus = it },
            syncPaused = syncPaused,
        )

        ExitAppCard(onExitApp = onExitApp)
    }
}

/**
 * Clipping comes before background so the fill follows the rounded corners, and the padding comes
 * last so it spaces the content inside the fill.
 */
@Composable
private fun SettingsSectionCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.stoneSoft.copy(alpha = 0.9f))
            .padding(20.dp),
    ) {
        content()
    }
}

@Composable
private fun SystemUiCard(
    showNavigationBar: Boolean,
    onShowNavigationBarChange: (Boolean) -> Unit,
) {
    SettingsSectionCard {
        Text("System UI", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "OFF＝全螢幕鎖任務（無法下拉狀態列／底欄離開）。維護調 Wi-Fi 時可暫時 ON。",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the remaining width, which pushes the switch to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (showNavigationBar) "Navigation bar: ON" else "Navigation bar: OFF (fullscreen)",
                    color = DppColors.cream,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The switch only reports changes; the caller owns the value and decides what the
            // toggle does.
            SettingsSwitch(checked = showNavigationBar, onCheckedChange = onShowNavigationBarChange)
        }
    }
}

@Composable
private fun SyncPauseCard(
    syncPaused: Boolean,
    onSyncPausedChange: (Boolean) -> Unit,
) {
    SettingsSectionCard {
        Text("暫停同步", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "ON＝停止向 TGA 送心跳／同步。更新或維護時開啟，避免 device_id 未就緒時產生新機台紀錄。完成後請關閉。",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (syncPaused) "Sync: PAUSED" else "Sync: ON (heartbeat active)",
                    color = DppColors.cream,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            SettingsSwitch(checked = syncPaused, onCheckedChange = onSyncPausedChange)
        }
    }
}

@Composable
private fun IdleAttractCard(
    idleInput: String,
    onIdleInputChange: (String) -> Unit,
    preferences: DppPreferences,
    fieldColors: TextFieldColors,
) {
    SettingsSectionCard {
        Text("Idle attract", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "Seconds idle on home before attract animation (default 30)",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = idleInput,
            onValueChange = { onIdleInputChange(it.filter { c -> c.isDigit() }.take(3)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Seconds") },
            singleLine = true,
            colors = fieldColors,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // An empty draft makes toIntOrNull return null, so the default constant is stored. The
        // field is then reloaded from the preference, so it shows what was actually kept.
        Button(
            onClick = {
                preferences.idleAttractSeconds = idleInput.toIntOrNull() ?: DppPreferences.DEFAULT_IDLE_ATTRACT_SEC
                onIdleInputChange(preferences.idleAttractSeconds.toString())
            },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange),
        ) {
            Text("Save idle delay", fontWeight = FontWeight.Bold)
        }
        // Reads the stored value, not the draft, so the text changes only after Save.
        Text(
            text = "Current: ${preferences.idleAttractSeconds}s (range 5-600)",
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
private fun DeviceIdentityCard(
    preferences: DppPreferences,
    deviceIdInput: String,
    onDeviceIdInputChange: (String) -> Unit,
    deviceIdError: String?,
    onDeviceIdErrorChange: (String?) -> Unit,
    hmacInput: String,
    onHmacInputChange: (String) -> Unit,
    fieldColors: TextFieldColors,
    onDeviceIdSaved: () -> Unit,
) {
    SettingsSectionCard {
        Text("機台識別碼（比賽 QR）", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "對應後台 device_id。預設為本機 ANDROID_ID（大寫），首次產生後會記住；可改成與後台註冊一致。",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = deviceIdInput,
            onValueChange = {
                onDeviceIdInputChange(it.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("device_id") },
            singleLine = true,
            colors = fieldColors,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // On a value that fails isValidMachineDeviceId, only the error message is set and
            // nothing is stored. Otherwise the id is written first, the field is reloaded from the
            // preference, the error is cleared, and only then is the heartbeat callback run, so it
            // runs after the new id is stored.
            Button(
                onClick = {
                    val trimmed = deviceIdInput.trim()
                    if (!DppPreferences.isValidMachineDeviceId(trimmed)) {
                        onDeviceIdErrorChange("格式：3～64 字元，僅 A-Z a-z 0-9 _ . : -")
                    } else {
                        preferences.machineDeviceId = trimmed
                        onDeviceIdInputChange(preferences.machineDeviceId)
                        onDeviceIdErrorChange(null)
                        onDeviceIdSaved()
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange),
            ) {
                Text("儲存機台碼", fontWeight = FontWeight.Bold)
            }
            // Loads the field with the id returned by resetMachineDeviceIdToDefault and clears the
            // error; unlike Save, this button sends no heartbeat.
            Button(
                onClick = {
                    onDeviceIdInputChange(preferences.resetMachineDeviceIdToDefault())
                    onDeviceIdErrorChange(null)
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DppColors.stone),
            ) {
                Text("還原預設", fontWeight = FontWeight.SemiBold)
            }
        }
        // The error line is composed only while an error message is set.
        deviceIdError?.let { msg ->
            Text(msg, color = DppColors.orange, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // Shows the stored id rather than the draft, so unsaved edits are visible next to the
        // saved value.
        Text(
            text = "目前：${preferences.machineDeviceId}",
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(modifier = Modifier.height(16.dp))
        Text("付款短鏈 · /d/{機台 id}", color = DppColors.cream, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "心跳帶回 dpp_lb_machines.id；有值且在線時顯示投幣 QR（與 APP_DPP2 同型）。",
            color = DppColors.creamMuted,
            fontSize = 12.sp,
        )
        // Only a row id greater than zero counts as synced; zero or a negative value shows the
        // not-synced placeholder.
        Text(
            text = if (preferences.machineRowId > 0) "/d/${preferences.machineRowId}" else "（尚未同步）",
            color = DppColors.amber,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(modifier = Modifier.height(12.dp))
        Text("裝置 ID（fa_wawa）· 商戶／單價", color = DppColors.cream, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "由 TGA 綁定後心跳同步；Pay 建單讀取商戶與單價（非 QR 路徑）。",
            color = DppColors.creamMuted,
            fontSize = 12.sp,
        )
        Text(
            text = preferences.faWawaDeviceId.ifEmpty { "（尚未同步／未填）" },
            color = DppColors.amber,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(modifier = Modifier.height(20.dp))
        Text("HMAC Secret", color = DppColors.cream, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "須與後台該機台 Secret 一致（預設與舊機台相同）",
            color = DppColors.creamMuted,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = hmacInput,
            onValueChange = { onHmacInputChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Secret") },
            singleLine = true,
            colors = fieldColors,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Stores the secret exactly as typed, with no validation or trimming, and sends no
        // heartbeat.
        Button(
            onClick = {
                preferences.machineHmacSecret = hmacInput
                onHmacInputChange(preferences.machineHmacSecret)
            },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange),
        ) {
            Text("Save Secret", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun HeartbeatStatusCard(
    preferences: DppPreferences,
    env: HeartbeatEnv,
    onEnvChange: (HeartbeatEnv) -> Unit,
    status: String,
    onStatusChange: (String) -> Unit,
    syncPaused: Boolean,
) {
    // This card's own scope, which is tied to the card's place in composition.
    val scope = rememberCoroutineScope()
    // Read from preferences on each recomposition rather than held in state.
    val online = preferences.isHeartbeatOnline()

    SettingsSectionCard {
        Text("App 版本／在線狀態", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "目前版本 v1.0.51（151）· 約每 30 秒心跳 TGA（代表有 Internet）",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = if (online) "在線" else "離線",
            color = if (online) Color(0xFF4ADE80) else DppColors.orange,
            fontSize = 36.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = if (online) "已連上 TGA（90 秒內有成功心跳）" else "無法連線或心跳逾時 — 請檢查網路／環境",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = "心跳環境",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        HeartbeatEnvButtons(selected = env, onSelected = onEnvChange)

        // As a when expression over the enum with no else branch, this compiles only while every
        // HeartbeatEnv entry has a branch, so adding a constant requires a label here.
        Text(
            text = when (env) {
                HeartbeatEnv.Production -> "Production（正式）"
                HeartbeatEnv.Uat -> "UAT（測試）"
                HeartbeatEnv.AppTest -> "APP Test（apptest.example）"
            },
            color = DppColors.amber,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )

        Text(
            text = status.ifEmpty { "心跳狀態讀取中…" },
            color = DppColors.creamMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )

        Spacer(modifier = Modifier.height(10.dp))

        // When paused, the button only writes the paused text. Otherwise it waits for sendOnce and
        // then writes a short online/offline line. That short line replaces the full summary until
        // the parent's next periodic refresh rebuilds it.
        Button(
            onClick = {
                scope.launch {
                    if (syncPaused) {
                        onStatusChange("心跳：已暫停同步")
                    } else {
                        DppHeartbeatHolder.reporter?.sendOnce()
                        onStatusChange(if (preferences.isHeartbeatOnline()) "心跳：在線" else "心跳：離線")
                    }
                }
            },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.orange),
        ) {
            Text("立即重新整理心跳", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun HeartbeatEnvButtons(
    selected: HeartbeatEnv,
    onSelected: (HeartbeatEnv) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Adds one equal-width button per enum entry, in declaration order, and highlights the
        // entry equal to selected.
        HeartbeatEnv.entries.forEach { option ->
            val active = option == selected
            Button(
                onClick = { onSelected(option) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) DppColors.orange else DppColors.stone,
                ),
            ) {
                Text(
                    option.label,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun ExitAppCard(onExitApp: () -> Unit) {
    SettingsSectionCard {
        Text("Exit app", color = DppColors.cream, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "解除鎖任務並關閉 App（正常營運請保持全螢幕，僅維護用此離開）",
            color = DppColors.creamMuted,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Hands the click straight to onExitApp; the card does nothing else itself.
        Button(
            onClick = onExitApp,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DppColors.ember),
        ) {
            Text("Exit App", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
    }
}

@Composable
private fun SettingsSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // A Switch wrapper that applies the theme colours, shared by the navigation-bar and sync-pause
    // cards.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = DppColors.cream,
            checkedTrackColor = DppColors.orange,
            uncheckedThumbColor = DppColors.creamMuted,
            uncheckedTrackColor = DppColors.stone,
        ),
    )
}
