/*
 * Maps prize outcomes to output device numbers (1..8) and optional vending-cabinet ids, and
 * decides whether a grand prize is handed out through a vending cabinet. The constructor's init
 * block checks array sizes and device ranges, so an invalid config fails when it is built rather
 * than when it is used. grandUsesVending filters on prize kind and the vending switch, then hands
 * the lane or all-lanes case to isLaneVending or isAllLanesVending. equals and hashCode are
 * written out so that array fields compare by content.
 */
package com.brivivik.dpp.data

import com.brivivik.dpp.ui.prize.PrizeKind
import com.brivivik.dpp.ui.prize.PrizeOutcome

/**
 * 出獎對應設定：小獎、五個 lane 的大獎與全色獎各自對應的出貨裝置（1..8），
 * 以及拍夾機映射與招攬彈窗文字。
 */
data class PrizeDispenseConfig(
    val smallPrizeEnabled: Boolean = false,
    val smallPrizeDevice: Int = 1,
    val grandLaneDevices: IntArray = intArrayOf(3, 4, 5, 6, 7),
    val grandAllLanesDevice: Int = 8,
    /** 大獎出貨 failover 開關，預設開啟。 */
    val grandFailoverEnabled: Boolean = true,
    /** 大獎是否走拍夾機領獎，預設關閉。 */
    val grandVendingEnabled: Boolean = false,
    /** 拍夾機的商家與機台資料。 */
    val grandVendingMerchantName: String = "",
    val grandVendingMerchantId: String = "",
    val grandVendingCabinetId: Long = 0L,
    val grandVendingCabinetLabel: String = "",
    /** 五個 lane 各自對應的拍夾機 cabinet id；0 表示未設定。 */
    val grandVendingLaneCabinets: LongArray = LongArray(5) { 0L },
    val grandVendingLaneLabels: Array<String> = Array(5) { "" },
    /** 全色獎對應的拍夾機 cabinet id；0 表示未設定。 */
    val grandVendingAllCabinet: Long = 0L,
    val grandVendingAllLabel: String = "",
    /** 招攬彈窗中各 lane 的預覽文字，index 0..4。 */
    val attractLaneLabels: Array<String> = Array(5) { "" },
    /** 招攬全色獎預覽文字。 */
    val attractAllLabel: String = "",
    /** 招攬小獎彈窗文字。 */
    val attractSmallLabel: String = ""
) {
    // Each require throws IllegalArgumentException on failure. The four lane-indexed arrays must
    // have exactly 5 entries, one per lane index 0..4.
    init {
        require(grandLaneDevices.size == 5)
        require(grandVendingLaneCabinets.size == 5)
        require(grandVendingLaneLabels.size == 5)
        require(attractLaneLabels.size == 5)
        require(smallPrizeDevice in 1..8)
        require(grandAllLanesDevice in 1..8)
        // Every lane device is checked on its own, so intArrayOf(3, 4, 5, 6, 9) fails on its fifth
        // entry.
        grandLaneDevices.forEach { require(it in 1..8) }
    }

    /** laneIndex（0..4）對應的大獎是否有拍夾機映射。 */
    fun isLaneVending(laneIndex0: Int): Boolean =
        laneIndex0 in 0..4 && grandVendingLaneCabinets[laneIndex0] > 0L

    // Any cabinet id of zero or below counts as unmapped, which matches the 0 = not set default.
    fun isAllLanesVending(): Boolean = grandVendingAllCabinet > 0L

    /** 任一 lane 或全色獎是否有拍夾機映射。 */
    fun hasAnyVendingMapping(): Boolean =
        grandVendingLaneCabinets.any { it > 0L } || grandVendingAllCabinet > 0L

    /**
     * outcome 是否走拍夾機領獎。
     *   ・必須是 Grand，且 grandVendingEnabled 開啟
     *   ・某個 lane 集滿 5 顆時，看該 lane 是否有映射
     *   ・否則所有 lane 都有球時，看全色獎是否有映射
     */
    fun grandUsesVending(outcome: PrizeOutcome): Boolean {
        if (outcome.kind != PrizeKind.Grand) return false
        if (!grandVendingEnabled) return false
        // Only a lane with exactly 5 balls counts, and the first such index wins. For laneCounts
        // [1, 5, 2, 0, 3] the index is 1.
        val uniqueIdx = outcome.laneCounts.indexOfFirst { it == 5 }
        // Once a full lane is found, the result depends only on that lane's mapping. An unmapped
        // full lane returns false and never falls through to the all-lanes check.
        if (uniqueIdx >= 0) return isLaneVending(uniqueIdx)
        // For [1, 2, 1, 1, 3] no lane is full but every lane is non-zero, so the all-lanes cabinet
        // decides. An empty laneCounts also passes all(), because all() is true on an empty
        // collection.
        if (outcome.laneCounts.all { it > 0 }) return isAllLanesVending()
        return false
    }

    // A data class's generated equals would compare these arrays by reference. contentEquals makes
    // two configs with equal array elements equal.
    override fun equals(other: Any?): Boolean =
        other is PrizeDispenseConfig &&
            smallPrizeEnabled == other.smallPrizeEnabled &&
            smallPrizeDevice == other.smallPrizeDevice &&
            grandLaneDevices.contentEquals(other.grandLaneDevices) &&
            grandAllLanesDevice == other.grandAllLanesDevice &&
            grandFailoverEnabled == other.grandFailoverEnabled &&
            grandVendingEnabled == other.grandVendingEnabled &&
            grandVendingMerchantName == other.grandVendingMerchantName &&
            grandVendingMerchantId == other.grandVendingMerchantId &&
            grandVendingCabinetId == other.grandVendingCabinetId &&
            grandVendingCabinetLabel == other.grandVendingCabinetLabel &&
            grandVendingLaneCabinets.contentEquals(other.grandVendingLaneCabinets) &&
            grandVendingLaneLabels.contentEquals(other.grandVendingLaneLabels) &&
            grandVendingAllCabinet == other.grandVendingAllCabinet &&
            grandVendingAllLabel == other.grandVendingAllLabel &&
            attractLaneLabels.contentEquals(other.attractLaneLabels) &&
            attractAllLabel == other.attractAllLabel &&
            attractSmallLabel == other.attractSmallLabel

    // This mirrors equals field by field, using contentHashCode for arrays, so equal configs hash
    // equally. Int overflow in the 31 * result chain simply wraps.
    override fun hashCode(): Int {
        var result = smallPrizeEnabled.hashCode()
        result = 31 * result + smallPrizeDevice
        result = 31 * result + grandLaneDevices.contentHashCode()
        result = 31 * result + grandAllLanesDevice
        result = 31 * result + grandFailoverEnabled.hashCode()
        result = 31 * result + grandVendingEnabled.hashCode()
        result = 31 * result + grandVendingMerchantName.hashCode()
        result = 31 * result + grandVendingMerchantId.hashCode()
        result = 31 * result + grandVendingCabinetId.hashCode()
        result = 31 * result + grandVendingCabinetLabel.hashCode()
        result = 31 * result + grandVendingLaneCabinets.contentHashCode()
        result = 31 * result + grandVendingLaneLabels.contentHashCode()
        result = 31 * result + grandVendingAllCabinet.hashCode()
        result = 31 * result + grandVendingAllLabel.hashCode()
        result = 31 * result + attractLaneLabels.contentHashCode()
        result = 31 * result + attractAllLabel.hashCode()
        result = 31 * result + attractSmallLabel.hashCode()
        return result
    }

    companion object {
        /**
         * DEFAULT goes through the same init checks. Its attract labels are empty strings, not the
         * DEFAULT_ATTRACT_* values below.
         */
        val DEFAULT = PrizeDispenseConfig()
        /** 招攬預覽預設 label，index 0..4：上排左上 / 上排中間 / 上排右上 / 下排左下 / 下排中間。 */
        val DEFAULT_ATTRACT_LANE_LABELS: Array<String> = arrayOf(
            "上排左上的禮品",
            "上排中間的禮品",
            "上排右上的禮品",
            "下排左下的禮品",
            "下排中間的禮品"
        )
        const val DEFAULT_ATTRACT_ALL_LABEL: String = "下排右下的禮品"
        const val DEFAULT_ATTRACT_SMALL_LABEL: String = "神秘積分咭 1 張"
    }
}
