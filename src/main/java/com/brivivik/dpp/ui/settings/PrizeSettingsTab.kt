/*
 * A Compose settings tab for prize dispensing, coin start, round length and the coin balance, all
 * backed by DppPreferences. The tab copies the stored values into local Compose state once, then
 * every control writes through one of three helpers: persist, persistRoundSeconds or
 * persistCoinStart. Each helper saves locally, updates the local state and fires one heartbeat
 * send in the background. A polling effect compares prefs with the local state every two seconds
 * and reloads everything on any difference, so changes stored from elsewhere reach the screen.
 * Vending-related fields are always copied back from prefs, and lanes bound to a vending machine
 * are shown only as read-only cards.
 */
package com.brivivik.dpp.ui.settings

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import com.brivivik.dpp.data.PrizeDispenseConfig
import com.brivivik.dpp.net.DppHeartbeatHolder
import com.brivivik.dpp.ui.DppDeviceLabels
import com.brivivik.dpp.ui.theme.DppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Renders the whole tab. coinCount and onResetCoins belong to the caller: the tab shows the count
 * and asks the caller to clear it, but never reads or writes the balance itself. All prize, round
 * and coin-start values are held in remembered state seeded from preferences, so recomposition
 * keeps them and only the helper functions or the polling loop replace them.
 */
@Composable
fun PrizeSettingsTab(
    preferences: DppPreferences,
    coinCount: Int = 0,
    onResetCoins: () -> Unit = {}
) {
    // Snapshot of the stored config, which drives every switch and picker below. It is replaced
    // only by persist, with the patched copy, or by reloadFromPrefs, never edited in place.
    var config by remember { mutableStateOf(preferences.prizeDispenseConfig) }
    // Raw text of the seconds field. It can hold typed digits that are not saved until a button is
    // pressed, which is why it is kept apart from loadedRoundSeconds.
    var roundSecondsText by remember { mutableStateOf(preferences.prizeRoundSeconds.toString()) }
    // The stored seconds the field last took from prefs: the polling loop compares prefs with this,
    // not with text typed but not yet set.
    var loadedRoundSeconds by remember { mutableStateOf(preferences.prizeRoundSeconds) }
    // Mirrors the stored coin-start flag. The polling loop compares prefs with this value, so it
    // must be updated whenever the flag is saved.
    var coinStartEnabled by remember { mutableStateOf(preferences.coinStartEnabled) }
    // A null value hides the status line in the first card. Each save path, the reset button and a
    // rejected seconds entry set their own message.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // Scope tied to this composition. Heartbeat sends launched here are cancelled if the tab
    // leaves the composition before they finish.
    val scope = rememberCoroutineScope()

    // Replaces all four local states with what prefs hold now. Any digits typed into the seconds
    // field but not yet applied are overwritten with the stored value.
    fun reloadFromPrefs() {
        config = preferences.prizeDispenseConfig
        loadedRoundSeconds = preferences.prizeRoundSeconds
        roundSecondsText = preferences.prizeRoundSeconds.toString()
        coinStartEnabled = preferences.coinStartEnabled
    }

    // Saves newConfig after patching it against the stored config, then reports. Vending lock and
    // vending fields come from prefs, not from newConfig. So a caller passing
    // PrizeDispenseConfig.DEFAULT still keeps every vending binding and label, and gets failover
    // forced off if any vending mapping exists.
    fun persist(newConfig: PrizeDispenseConfig, message: String = "已儲存（將同步至 TGA）") {
        // Read fresh from prefs rather than using the config state, so bindings stored since the
        // last poll are not overwritten by an older snapshot.
        val current = preferences.prizeDispenseConfig
        val vendingLocked = current.grandVendingEnabled || current.hasAnyVendingMapping()
        // 售賣機鎖定時「大獎失敗換桿」強制為關。
        val patched = newConfig.copy(
            grandFailoverEnabled = if (vendingLocked) false else newConfig.grandFailoverEnabled,
            // 售賣機相關欄位一律保留 prefs 目前的值，本機不覆寫。
            grandVendingEnabled = current.grandVendingEnabled,
            grandVendingMerchantName = current.grandVendingMerchantName,
            grandVendingMerchantId = current.grandVendingMerchantId,
            grandVendingCabinetId = current.grandVendingCabinetId,
            grandVendingCabinetLabel = current.grandVendingCabinetLabel,
            grandVendingLaneCabinets = current.grandVendingLaneCabinets.copyOf(),
            grandVendingLaneLabels = current.grandVendingLaneLabels.copyOf(),
            grandVendingAllCabinet = current.grandVendingAllCabinet,
            grandVendingAllLabel = current.grandVendingAllLabel,
            attractLaneLabels = current.attractLaneLabels.copyOf(),
            attractAllLabel = current.attractAllLabel,
            attractSmallLabel = current.attractSmallLabel,
        )
        // The local state takes the patched copy, not newConfig, so the switch shows failover as
        // off when it was forced. The next poll then sees no difference.
        config = patched
        preferences.savePrizeDispenseConfigLocal(patched)
        statusMessage = message
        // runCatching swallows any failure from the send, and a null reporter skips it. The local
        // save above has already happened either way.
        scope.launch { runCatching { DppHeartbeatHolder.reporter?.sendOnce() } }
    }

    // Writes only the seconds value, paired with the currently stored config. It then reads the
    // value back from prefs instead of using seconds directly, so the field text and
    // loadedRoundSeconds match exactly what prefs now report.
    fun persistRoundSeconds(seconds: Int, message: String) {
        preferences.savePrizeDispenseConfigLocal(preferences.prizeDispenseConfig, seconds)
        loadedRoundSeconds = preferences.prizeRoundSeconds
        roundSecondsText = preferences.prizeRoundSeconds.toString()
        statusMessage = message
        scope.launch { runCatching { DppHeartbeatHolder.reporter?.sendOnce() } }
    }

    // The local flag is set before saving, so the switch flips at once. The status text depends on
    // the direction of the change.
    fun persistCoinStart(enabled: Boolean) {
        coinStartEnabled = enabled
        preferences.savePrizeDispenseConfigLocal(preferences.prizeDispenseConfig, coinStartEnabled = enabled)
        statusMessage = if (enabled) "投幣開局已開啟（將同步至 TGA）" else "投幣開局已關閉（首頁顯示已投幣數）"
        scope.launch { runCatching { DppHeartbeatHolder.reporter?.sendOnce() } }
    }

    // 先上報一次心跳，之後每 2 秒比對 prefs，有變動就重新載入畫面狀態。
    LaunchedEffect(Unit) {
        // One report as soon as the tab opens, before the first two-second wait.
        runCatching { DppHeartbeatHolder.reporter?.sendOnce() }
        while (isActive) {
            // Checks every 2000 ms while the effect is active. A change stored in between shows up
            // within about two seconds.
            delay(2000)
            // Config is compared with the local snapshot, and seconds with loadedRoundSeconds
            // rather than the field text, so typing alone never triggers a reload. Any mismatch
            // reloads all four values together.
            if (preferences.prizeDispenseConfig != config ||
                preferences.prizeRoundSeconds != loadedRoundSeconds ||
                preferences.coinStartEnabled != coinStartEnabled
            ) {
                reloadFromPrefs()
            }
        }
    }

    // A single color set shared by the seconds field.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = DppColors.Cream,
        unfocusedTextColor = DppColors.Cream,
        cursorColor = DppColors.Amber,
        focusedBorderColor = DppColors.Orange,
        unfocusedBorderColor = DppColors.CreamMuted.copy(alpha = 0.4f),
        focusedLabelColor = DppColors.Amber,
        unfocusedLabelColor = DppColors.CreamMuted
    )

    // The tab scrolls as a whole, and sections are spaced 14 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionCard(title = "出獎設定", subtitle = "中獎後出貨設備對應（卡機 1～2／禮品桿 3～8）") {
            Text(
                text = "更改後立即生效，並與 TGA「DPP 獎品設定」雙向同步。",
                color = DppColors.CreamMuted,
                fontSize = 12.sp
            )
            // The status line is shown only when a message has been set. It stays until another
            // action replaces it.
            statusMessage?.let { msg ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = msg,
                    color = Color(0xFF86EFAC),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        SectionCard(
            title = "投幣開局",
            subtitle = "首頁未選模式時有人投幣：開啟＝自動進入遊戲模式；" +
                "關閉＝畫面中央顯示已投幣數。"
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (coinStartEnabled) "已開啟（投幣→遊戲模式）"
                            else "已關閉（顯示投幣數）",
                        color = DppColors.Cream,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "與 TGA 獎品設定同步",
                        color = DppColors.CreamMuted,
                        fontSize = 11.sp
                    )
                }
                // Each toggle saves immediately through persistCoinStart; this control has no
                // separate confirm step.
                Switch(
                    checked = coinStartEnabled,
                    onCheckedChange = { persistCoinStart(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = DppColors.Stone,
                        checkedTrackColor = DppColors.Amber,
                        uncheckedThumbColor = DppColors.CreamMuted,
                        uncheckedTrackColor = DppColors.CreamMuted.copy(alpha = 0.35f)
                    )
                )
            }
        }

        SectionCard(
            title = "已投幣餘額",
            subtitle = "本機虛擬餘額（首頁／投幣畫面顯示的已投幣數）。清零後無法還原。"
        ) {
            // Reflects the parameter passed by the caller. It changes only when the caller
            // recomposes the tab with a new count.
            Text(
                text = "目前：$coinCount 幣",
                color = DppColors.Cream,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // Disabled at zero, so the reset runs only when there is something to clear. The
            // status message is set locally, but no preference is written here.
            Button(
                onClick = {
                    onResetCoins()
                    statusMessage = "已取消全部已投幣（餘額＝0）"
                },
                enabled = coinCount > 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB45309),
                    disabledContainerColor = DppColors.CreamMuted.copy(alpha = 0.25f)
                )
            ) {
                Text(
                    text = if (coinCount > 0) "取消所有已投幣" else "目前沒有已投幣",
                    color = DppColors.Cream,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // 每局秒數（獎品／比賽共用）
        SectionCard(title = "每局秒數", subtitle = "獎品／比賽共用倒數（預設 60 秒）") {
            // Input is reduced to digits and capped at three characters. For example, "1a25x9"
            // becomes "125" and "4500" becomes "450". Range checks wait until the apply button is
            // pressed.
            OutlinedTextField(
                value = roundSecondsText,
                onValueChange = {
                    roundSecondsText = it.filter { c -> c.isDigit() }.take(3)
                },
                // 改文字後按下方按鈕才寫入本機並同步
                modifier = Modifier.fillMaxWidth(),
                label = { Text("秒數") },
                singleLine = true,
                colors = fieldColors
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Applies the typed value: a digit-only string parses to a number, which is
                // clamped into 10..300. For example, "5" is saved as 10 and "999" as 300. Only an
                // empty field gives null, which shows the range hint and restores the stored
                // value.
                Button(
                    onClick = {
                        val seconds = roundSecondsText.toIntOrNull()?.coerceIn(10, 300)
                        if (seconds != null) {
                            persistRoundSeconds(seconds, "每局秒數已設為 $seconds 秒（將同步至 TGA）")
                        } else {
                            statusMessage = "請輸入 10～300 的秒數"
                            roundSecondsText = preferences.prizeRoundSeconds.toString()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = DppColors.Orange)
                ) {
                    Text(text = "設定每局秒數", fontWeight = FontWeight.Bold)
                }
                // Preset buttons skip the text field and save their value directly. The save then
                // refreshes the field text from prefs.
                for (preset in listOf(30, 60, 90, 120)) {
                    OutlinedButton(onClick = {
                        persistRoundSeconds(preset, "每局秒數已設為 $preset 秒（將同步至 TGA）")
                    }) {
                        Text(text = "${preset}s")
                    }
                }
            }
            // Reads prefs directly during composition, not from local state. It shows the new
            // value after a save because the state changes in persistRoundSeconds cause a
            // recomposition.
            Text(
                text = "目前：${preferences.prizeRoundSeconds} 秒（範圍 10～300）",
                color = DppColors.Amber,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // 小獎（預設關）
        SectionCard(title = "小獎", subtitle = "預設關閉。開啟後：單道 4 球或連續四道有球才出小獎") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (config.smallPrizeEnabled) "已開啟" else "已關閉（達標也不出）",
                        color = DppColors.Cream,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "與 TGA 獎品設定同步",
                        color = DppColors.CreamMuted,
                        fontSize = 11.sp
                    )
                }
                Switch(
                    checked = config.smallPrizeEnabled,
                    onCheckedChange = { enabled ->
                        persist(config.copy(smallPrizeEnabled = enabled))
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = DppColors.Stone,
                        checkedTrackColor = DppColors.Amber,
                        uncheckedThumbColor = DppColors.CreamMuted,
                        uncheckedTrackColor = DppColors.CreamMuted.copy(alpha = 0.35f)
                    )
                )
            }
            // The device picker and its caption appear only while small prizes are on. Turning
            // them off keeps smallPrizeDevice in the config.
            if (config.smallPrizeEnabled) {
                DevicePickerRow(
                    device = config.smallPrizeDevice,
                    onSelect = { persist(config.copy(smallPrizeDevice = it)) }
                )
                Text(
                    text = "目前：${deviceCaption(config.smallPrizeDevice)}",
                    color = DppColors.Amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Falls back to a fixed word when the merchant name is blank. The hasLocalLanes flag below
        // is true when at least one lane index 0..4, or the all-lanes mode, is not bound to
        // vending. For example, with all five lanes bound but the all-lanes mode unbound, it is
        // still true.
        val merchantName = config.grandVendingMerchantName.ifBlank { "商戶" }
        // 還有任何球道（或五道模式）未綁售賣機時，才可在本機設定
        val hasLocalLanes = (0..4).any { !config.isLaneVending(it) } || !config.isAllLanesVending()

        // 大獎 · 單道 5 球（綁售賣機的球道唯讀；未綁仍可選卡機／禮品桿）
        SectionCard(title = "大獎 · 單道 5 球", subtitle = "球道 1～5 各對應一支出貨設備") {
            // The notice appears when vending is enabled or any mapping exists, even if some lanes
            // below remain editable.
            if (config.grandVendingEnabled || config.hasAnyVendingMapping()) {
                Text(
                    text = "已綁售賣機貨道的球道由 TGA 管理；本機不可改。未綁者仍可選禮品桿。",
                    color = DppColors.CreamMuted,
                    fontSize = 12.sp
                )
            }
            // Lanes are shown as 1..5, but i is the zero-based index into the per-lane arrays.
            for (lane in 1..5) {
                val i = lane - 1
                // Each lane is either read-only or editable, chosen by its own binding. A bound
                // lane shows its stored label, not a device picker.
                if (config.isLaneVending(i)) {
                    // 該球道綁定售賣機貨道 → 唯讀，不可改
                    VendingLaneLockedCard(
                        title = "道 $lane",
                        subtitle = merchantName,
                        label = config.grandVendingLaneLabels[i]
                    )
                } else {
                    Text(
                        text = "球道 $lane → ${deviceCaption(config.grandLaneDevices[i])}",
                        color = DppColors.CreamMuted,
                        fontSize = 12.sp
                    )
                    // The lane array is copied before the chosen slot is set, so the current
                    // config snapshot is not changed in place. Only the copy passes to persist.
                    DevicePickerRow(
                        device = config.grandLaneDevices[i],
                        onSelect = { d ->
                            val next = config.grandLaneDevices.copyOf().also { a -> a[i] = d }
                            persist(config.copy(grandLaneDevices = next))
                        }
                    )
                }
                Spacer(Modifier.height(6.dp))
            }
        }

        // 大獎 · 五道皆有球（綁售賣機 → 唯讀；未綁可選卡機／禮品桿）
        SectionCard(title = "大獎 · 五道皆有球", subtitle = "每道至少 1 球") {
            // The all-lanes prize has its own binding check, separate from the per-lane ones.
            if (config.isAllLanesVending()) {
                VendingLaneLockedCard(title = "五道", subtitle = merchantName, label = config.grandVendingAllLabel)
            } else {
                DevicePickerRow(
                    device = config.grandAllLanesDevice,
                    onSelect = { persist(config.copy(grandAllLanesDevice = it)) }
                )
                Text(
                    text = "目前：${deviceCaption(config.grandAllLanesDevice)}",
                    color = DppColors.Amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 大獎失敗換桿：有可本機設定的球道且未啟用售賣機大獎時才顯示
        if (hasLocalLanes && !config.grandVendingEnabled) {
            // Shown only when some local lane exists and vending grand prizes are off. Even when
            // shown, persist turns the switch back off if any vending mapping is stored.
            SectionCard(
                title = "大獎失敗換桿",
                subtitle = "開啟後：首支出貨失敗（無微動／逾時）時，只換下一支再試 1 次（合共最多 2 次）。不會一直換下去。"
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (config.grandFailoverEnabled) "已開啟（只換 1 次）" else "已關閉（不換桿）",
                            color = DppColors.Cream,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "僅適用禮品桿設備 3～8",
                            color = DppColors.CreamMuted,
                            fontSize = 11.sp
                        )
                    }
                    Switch(
                        checked = config.grandFailoverEnabled,
                        onCheckedChange = { enabled ->
                            persist(config.copy(grandFailoverEnabled = enabled))
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = DppColors.Stone,
                            checkedTrackColor = DppColors.Amber,
                            uncheckedThumbColor = DppColors.CreamMuted,
                            uncheckedTrackColor = DppColors.CreamMuted.copy(alpha = 0.35f)
                        )
                    )
                }
            }
        }

        // 回復預設出獎對應（有可本機設定的球道時才顯示）
        if (hasLocalLanes) {
            // Restores the default mapping through persist, so vending fields are kept from prefs
            // and failover may still be forced off.
            OutlinedButton(
                onClick = {
                    persist(
                        PrizeDispenseConfig.DEFAULT,
                        "已回復預設出獎對應（將同步至 TGA；售賣機綁定不變）"
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "回復預設出獎對應")
            }
        }

        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Delegates the caption text for a device number to DppDeviceLabels.
 */
private fun deviceCaption(device: Int): String = DppDeviceLabels.fullCaption(device)

/**
 * A rounded card with a bold title and a muted subtitle above the caller's content. The title,
 * subtitle and content share the 8 dp spacing.
 */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DppColors.StoneSoft.copy(alpha = 0.9f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            color = DppColors.Cream,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = subtitle,
            color = DppColors.CreamMuted,
            fontSize = 12.sp
        )
        content()
    }
}

/** 已綁定售賣機貨道的球道／模式：唯讀卡片。 */
@Composable
private fun VendingLaneLockedCard(title: String, subtitle: String, label: String) {
    // Shows a pill with the lane name, a "vending" line with the merchant name, and a dark note
    // box explaining that the lane is managed elsewhere.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DppColors.Stone.copy(alpha = 0.95f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = title,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(DppColors.Orange)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = DppColors.Cream,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "售賣機 · $subtitle",
                color = DppColors.Cream,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The label is wrapped in full-width parentheses only when it is not blank; otherwise the
        // note has no label part.
        Text(
            text = "已改為售賣機貨道" + (if (label.isNotBlank()) "（$label）" else "") +
                " · 請於 TGA「DPP 獎品設定」修改",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = DppColors.Amber,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Offers devices 1–4 on the first row and 5–8 on the second, each chip with equal width. A chip is
 * highlighted only when it equals device, so a value outside 1..8 highlights none. A tap passes
 * the chip's number to onSelect.
 */
@Composable
private fun DevicePickerRow(device: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (i in 1..4) {
                DeviceChip(device = i, selected = device == i, onClick = { onSelect(i) },
                    modifier = Modifier.weight(1f))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (i in 5..8) {
                DeviceChip(device = i, selected = device == i, onClick = { onSelect(i) },
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * A single device button whose text comes from DppDeviceLabels.chipTitle.
 */
@Composable
private fun DeviceChip(
    device: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val label = DppDeviceLabels.chipTitle(device)
    // The selected chip is filled orange with no border. Unselected chips use the stone fill with
    // a faint outline and amber text.
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) DppColors.Orange else DppColors.Stone
        ),
        border = if (selected) null else BorderStroke(
            1.dp,
            DppColors.CreamMuted.copy(alpha = 0.35f)
        )
    ) {
        Text(
            text = label,
            color = if (selected) DppColors.Cream else DppColors.Amber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
