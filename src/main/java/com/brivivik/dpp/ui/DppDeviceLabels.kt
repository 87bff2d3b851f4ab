/*
 * Turns a device number into Chinese UI text. Devices 1 and 2 get fixed card-dispenser wording.
 * Other devices ask PrizeRules.giftRodLabel for a rod number, which posTw maps to a slot name, and
 * fall back to the bare device number when there is no label.
 */
package com.brivivik.dpp.ui

import com.brivivik.dpp.ui.prize.PrizeRules

/**
 * Display labels for devices: devices 1 and 2 are card dispensers (卡N),
 * the others are named by their rod number from [PrizeRules].
 */
object DppDeviceLabels {

    /** 桿號對應槽位名稱；5 以上皆為 右下。 */
    private fun posTw(rodNumber: Int): String =
        when (rodNumber) {
            1 -> "左上"
            2 -> "中上"
            3 -> "右上"
            4 -> "左下"
            5 -> "中下"
            else -> "右下"
        }

    /** 槽位短名；無桿號時為 設備N。 */
    fun positionShort(device: Int): String =
        when {
            // Card devices never consult PrizeRules, so a rod label for 1 or 2 would be ignored.
            device == 1 || device == 2 -> "卡$device"
            else ->
                PrizeRules.giftRodLabel(device)?.rodNumber?.let { posTw(it) } ?: "設備$device"
        }

    /** PrizeRules 的桿號；無桿號時為 #N。 */
    fun rodNumberLine(device: Int): String =
        when {
            device == 1 || device == 2 -> "出卡$device"
            else ->
                PrizeRules.giftRodLabel(device)?.rodNumber?.let { "桿$it" } ?: "#$device"
        }

    fun chipTitle(device: Int): String = positionShort(device)

    fun chipSubtitle(device: Int): String =
        when {
            device == 1 || device == 2 -> "設備$device"
            else ->
                PrizeRules.giftRodLabel(device)?.rodNumber?.let { "桿$it · #$device" } ?: "#$device"
        }

    fun fullCaption(device: Int): String {
        val g = PrizeRules.giftRodLabel(device)
        return when {
            device in 1..2 ->
                "出卡器 $device（卡$device）"
            // Device 7 with rodNumber 3 gives 設備 7 · 右上（桿3）, reusing the single lookup held in g.
            g != null ->
                "設備 $device · ${posTw(g.rodNumber)}（桿${g.rodNumber}）"
            else -> "設備 $device"
        }
    }
}
