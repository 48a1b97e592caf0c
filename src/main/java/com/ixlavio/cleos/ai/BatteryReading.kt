package com.ixlavio.cleos.ai

/**
 * One snapshot of the device battery: a charge percentage and whether it is
 * charging.
 *
 * Kept Android-free here (just Int + the raw status).
 *
 * [charging] is deliberately three-state: null means UNKNOWN (e.g. not
 * determined), so it can be reported honestly rather than as "not charging".
 */
data class BatteryReading(
    val percent: Int,
    val charging: Boolean?,
) {
    companion object {
        fun from(level: Int, scale: Int, status: Int): BatteryReading? {
            // Rejects a non-positive scale and any level outside 0..scale, so the percentage
            // always lies in 0..100.
            if (scale <= 0 || level < 0 || level > scale) return null
            // Multiplies in Long so a large level cannot overflow. Truncates, so level 37 of scale
            // 50 gives 74 and 199 of 200 gives 99.
            val pct = ((level * 100L) / scale).toInt()
            // BatteryManager status constants; repeated here so this stays pure
            // JVM. NOT_CHARGING (4) is READ as "not charging" — the device's own
            // status, which can hold even while plugged in.
            val charging = when (status) {
                // Counts FULL as charging.
                2, 5     -> true   // CHARGING / FULL
                3, 4     -> false  // DISCHARGING / NOT_CHARGING (device's status)
                else     -> null   // UNKNOWN / anything unrecognised
            }
            return BatteryReading(pct, charging)
        }
    }
}
