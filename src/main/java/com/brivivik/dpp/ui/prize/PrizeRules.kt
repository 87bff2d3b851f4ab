/*
 * Classifies the ball counts of five lanes into a grand, small or no prize, then maps that outcome
 * to a dispensing device number taken from a PrizeDispenseConfig. The longer evaluate overload
 * wraps the basic one and adds the round's end reason and a clamped time limit. dispenseDevice
 * rereads the outcome's copied counts to pick a lane-specific device. Devices 3 to 8 are gift
 * rods: they have labels, and nextGiftRodDevice steps through them in a ring.
 */
package com.brivivik.dpp.ui.prize

import com.brivivik.dpp.data.PrizeDispenseConfig

/** 獎品判定。設定參數見 `PrizeDispenseConfig`。 */
object PrizeRules {

    /**
     * In giftRodLabel, each device d gets rod number and position key d − 2.
     */
    data class GiftRodLabel(
        val device: Int,
        val rodNumber: Int,
        val positionKey: Int
    )

    /**
     * Six labels, for devices 3 to 8, in device order.
     */
    val allGiftRods: List<GiftRodLabel> =
        (3..8)
            .mapNotNull { giftRodLabel(it) }

    fun evaluate(
        laneCounts: IntArray,
        smallPrizeEnabled: Boolean = false
    ): PrizeOutcome {
        require(laneCounts.size == 5) { "need 5 lanes" }
        val has5 = laneCounts.any { it == 5 }
        val has4 = laneCounts.any { it == 4 }
        val all5 = laneCounts.all { it > 0 }
        // Checks windows starting at lane 0 or lane 1. For example, [0,1,1,1,1] matches through i
        // = 1.
        val consecutive4 = (0..1).any { i ->
            laneCounts[i] > 0 && laneCounts[i + 1] > 0 && laneCounts[i + 2] > 0 && laneCounts[i + 3] > 0
        }

        // A lane holding 5 is checked before the all-lanes case, and both are checked before the
        // small-prize flag. So [5,1,1,1,1] gives GrandLane5. Each branch returns a copy of the
        // counts.
        return when {
            has5 -> PrizeOutcome(PrizeKind.Grand, laneCounts.copyOf(), PrizeDetailCode.GrandLane5)
            all5 -> PrizeOutcome(PrizeKind.Grand, laneCounts.copyOf(), PrizeDetailCode.GrandAllLanes)
            smallPrizeEnabled -> when {
                // A 4 together with a run of four filled lanes gets its own code. For example,
                // [4,1,1,1,0] gives SmallLane4AndConsec.
                has4 && consecutive4 -> PrizeOutcome(
                    PrizeKind.Small,
                    laneCounts.copyOf(),
                    PrizeDetailCode.SmallLane4AndConsec
                )
                has4 -> PrizeOutcome(
                    PrizeKind.Small,
                    laneCounts.copyOf(),
                    PrizeDetailCode.SmallLane4
                )
                consecutive4 -> PrizeOutcome(
                    PrizeKind.Small,
                    laneCounts.copyOf(),
                    PrizeDetailCode.SmallConsec4
                )
                else -> PrizeOutcome(PrizeKind.None, laneCounts.copyOf(), PrizeDetailCode.None)
            }
            else -> PrizeOutcome(PrizeKind.None, laneCounts.copyOf(), PrizeDetailCode.None)
        }
    }

    fun evaluate(
        laneCounts: IntArray,
        endReason: RoundEndReason,
        roundSecondsLimit: Int = 60,
        smallPrizeEnabled: Boolean = false
    ): PrizeOutcome {
        val base = evaluate(laneCounts, smallPrizeEnabled)
        return base.copy(
            endReason = endReason,
            roundSecondsLimit = roundSecondsLimit.coerceIn(10, 300)
        )
    }

    fun dispenseDevice(
        outcome: PrizeOutcome,
        config: PrizeDispenseConfig = PrizeDispenseConfig.DEFAULT
    ): Int? = when (outcome.kind) {
        PrizeKind.None -> null
        // Whether a small prize is dispensed depends on the config flag, not on the flag passed to
        // evaluate.
        PrizeKind.Small -> if (config.smallPrizeEnabled) config.smallPrizeDevice else null
        PrizeKind.Grand -> {
            // The index of the first lane holding 5 selects an entry in grandLaneDevices. If no
            // lane holds 5 but all lanes are filled, grandAllLanesDevice is used.
            val fiveIdx = outcome.laneCounts.indexOfFirst { it == 5 }
            when {
                fiveIdx >= 0 -> config.grandLaneDevices[fiveIdx]
                outcome.laneCounts.all { it > 0 } -> config.grandAllLanesDevice
                else -> null
            }
        }
    }

    fun shouldFailoverGiftRod(device: Int, config: PrizeDispenseConfig): Boolean =
        config.grandFailoverEnabled &&
            device in 3..8

    fun giftRodLabel(device: Int): GiftRodLabel? = when (device) {
        3 -> GiftRodLabel(3, 1, 1)
        4 -> GiftRodLabel(4, 2, 2)
        5 -> GiftRodLabel(5, 3, 3)
        6 -> GiftRodLabel(6, 4, 4)
        7 -> GiftRodLabel(7, 5, 5)
        8 -> GiftRodLabel(8, 6, 6)
        else -> null
    }

    fun nextGiftRodDevice(device: Int): Int {
        require(device in 3..8) { "gift rod must be 3..8" }
        // Wraps around, so 5 goes to 6 and 8 goes back to 3.
        return if (device >= 8) {
            3
        } else {
            device + 1
        }
    }

    const val GRAND_DISPENSE_MAX_ATTEMPTS = 2
}
