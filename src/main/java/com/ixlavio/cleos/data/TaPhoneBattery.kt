/*
 * Models a phone battery without a stored clock tick: a profile keeps an anchor level, an anchor
 * time and a charging flag, and evaluate replays charge and drain step by step from that anchor to
 * now. setCharging and consumeActivity first evaluate and then write the result back as a new
 * anchor, so later evaluations start from that point. ensureAnchored sets the first anchor only
 * once. promptStatusLine turns an evaluated state into a sentence for a prompt.
 */
package com.ixlavio.cleos.data

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object TaPhoneBattery {
    /**
     * Rates are in percent per minute. Day versus night is picked by local hour 7..22 in evaluate.
     * At 1.1 per minute, charging from 0 to 100 takes about 91 minutes.
     */
    const val DAY_DRAIN_PER_MIN = 0.225f
    const val NIGHT_DRAIN_PER_MIN = 0.080000006f
    const val CHARGE_PER_MIN = 1.1f
    const val LOW_THRESHOLD = 20
    /** 充满后继续插着线的分钟数，超过后自动拔线。 */
    const val FULL_HOLD_MINUTES = 30
    const val LOW_GRACE_MINUTES = 15
    /**
     * This is 72 hours in milliseconds; evaluate never replays further back than this before now.
     */
    private const val MAX_SIMULATION_MS = 72L * 60L * 60L * 1000L

    /**
     * Picks a base level from the local hour, then shifts it by the id. For example, taId 7 at
     * 09:00 gives base 88, 7 % 5 = 2, drift 0, so the level is 88. taId 3 at 18:00 gives 42 + 4 =
     * 46.
     */
    fun initialLevel(taId: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): Int {
        val hour = Instant.ofEpochMilli(nowMs).atZone(zone).hour
        val base = when (hour) {
            in 7..10 -> 88
            in 11..16 -> 68
            in 17..22 -> 42
            else -> 72
        }
        // 按角色 id 取稳定的 ±8 偏移。
        val drift = ((abs(taId) % 5L).toInt() - 2) * 4
        return (base + drift).coerceIn(LOW_THRESHOLD, 96)
    }

    fun ensureAnchored(
        profile: TaPhoneProfile,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        taId: Long = 0L
    ): TaPhoneProfile {
        // Any positive anchor time counts as anchored, so repeated calls keep the first anchor.
        // The new anchor time is clamped to at least 1 so it also passes this check.
        if (profile.batteryAnchorAt > 0L) return profile
        return profile.copy(
            batteryAnchorLevel = initialLevel(taId, nowMs, zone),
            batteryAnchorAt = nowMs.coerceAtLeast(1L),
            batteryCharging = false
        ).normalized()
    }

    fun evaluate(
        profile: TaPhoneProfile,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        taId: Long = 0L
    ): PhoneBatteryState {
        // Without an anchor, this reports the hourly initial level as unplugged and leaves the
        // profile untouched.
        if (profile.batteryAnchorAt <= 0L) {
            return PhoneBatteryState(initialLevel(taId, nowMs, zone), false, false)
        }
        // A time at or before the anchor, such as a clock that went backwards, reports the stored
        // anchor values unchanged.
        if (nowMs <= profile.batteryAnchorAt) {
            val level = profile.batteryAnchorLevel.coerceIn(0, 100)
            return PhoneBatteryState(level, profile.batteryCharging, profile.batteryCharging && level >= 100)
        }
        // The replay starts at the later of the anchor and 72 hours ago. When clamped, the anchor
        // level seeds the replay, so the older time is dropped rather than simulated.
        val sinceMs = max(profile.batteryAnchorAt, nowMs - MAX_SIMULATION_MS)

        // 按分钟步进模拟充放电状态机，最多覆盖 72 小时。
        val totalMinutes = ((nowMs - sinceMs) / 60_000L).toInt()
        // Less than one whole minute since the start also returns the anchor values as stored.
        if (totalMinutes <= 0) {
            val level = profile.batteryAnchorLevel.coerceIn(0, 100)
            return PhoneBatteryState(level, profile.batteryCharging, profile.batteryCharging && level >= 100)
        }
        // Gaps up to 6 hours use 1-minute steps and longer gaps use 5-minute steps, so 72 hours
        // takes 864 iterations instead of 4320. dt shortens the final step.
        val stepMinutes = if (totalMinutes <= 360) 1 else 5
        var level = profile.batteryAnchorLevel.coerceIn(0, 100).toFloat()
        var charging = profile.batteryCharging
        var fullMinutes = 0
        // Only the last automatic plug or unplug event inside the replay window survives into the
        // result.
        var transition = BatteryTransition.None
        var cursor = 0
        var stepMs = sinceMs
        while (cursor < totalMinutes) {
            val dt = minOf(stepMinutes, totalMinutes - cursor)
            if (charging) {
                if (level < 100f) {
                    level = (level + CHARGE_PER_MIN * dt).coerceAtMost(100f)
                    fullMinutes = 0
                } else {
                    // Counts minutes spent at 100 while plugged. After 30 such minutes the phone
                    // unplugs itself, and the counter restarts at 0 on every evaluate.
                    fullMinutes += dt
                    if (fullMinutes >= FULL_HOLD_MINUTES) {
                        charging = false
                        fullMinutes = 0
                        transition = BatteryTransition.AutoUnpluggedAfterFull
                    }
                }
            } else {
                // The rate comes from the hour at the step start, so a 5-minute step that crosses
                // 23:00 drains at the day rate throughout.
                val localHour = Instant.ofEpochMilli(stepMs).atZone(zone).hour
                val rate = if (localHour in 7..22) DAY_DRAIN_PER_MIN else NIGHT_DRAIN_PER_MIN
                level = (level - rate * dt).coerceAtLeast(0f)
                // At or below 0.05 the level is treated as empty and the phone is plugged in
                // automatically, so it never sits at zero unplugged.
                if (level <= 0.05f) {
                    level = 0f
                    charging = true
                    fullMinutes = 0
                    transition = BatteryTransition.AutoChargedFromLow
                }
            }
            cursor += dt
            stepMs += dt * 60_000L
        }
        // Example: anchor 50 unplugged at 10:00, evaluated at 12:00, gives 120 × 0.225 = 27
        // drained, so the result is 23.
        val rendered = level.roundToInt().coerceIn(0, 100)
        return PhoneBatteryState(rendered, charging, charging && rendered >= 100, transition)
    }

    /**
     * 插/拔充电线：按当前时刻的电量重新锚定，返回新 profile 和对应状态。
     */
    fun setCharging(
        profile: TaPhoneProfile,
        charging: Boolean,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        taId: Long = 0L
    ): Pair<TaPhoneProfile, PhoneBatteryState> {
        // Evaluation uses the old charging flag. The new anchor stores the rounded level, so each
        // re-anchor discards any fraction of a percent.
        val evaluated = evaluate(profile, nowMs, zone, taId)
        val anchored = profile.copy(
            batteryAnchorLevel = evaluated.level,
            batteryAnchorAt = nowMs.coerceAtLeast(1L),
            batteryCharging = charging
        ).normalized()
        // No transition is reported because the state describes the freshly anchored plug setting.
        val state = PhoneBatteryState(evaluated.level, charging, charging && evaluated.level >= 100, BatteryTransition.None)
        return anchored to state
    }

    fun consumeActivity(
        profile: TaPhoneProfile,
        deltaPercent: Int,
        reason: String,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        taId: Long = 0L
    ): TaPhoneProfile {
        val evaluated = evaluate(profile, nowMs, zone, taId)
        // Newline runs become single spaces, then the reason is trimmed and cut to 32 characters.
        val safeReason = reason.replace(Regex("[\\r\\n]+"), " ").trim().take(32)
        // While charging the level is unchanged. Otherwise the delta is clamped to 1..5 and the
        // result floors at 1. For example, level 3 with delta 9 gives 3 - 5, then 1; delta 0 still
        // costs 1.
        val nextLevel = if (evaluated.charging) evaluated.level else (evaluated.level - deltaPercent.coerceIn(1, 5)).coerceAtLeast(1)
        return profile.copy(
            batteryAnchorLevel = nextLevel,
            batteryAnchorAt = nowMs.coerceAtLeast(1L),
            batteryCharging = evaluated.charging,
            lastBatteryActivity = safeReason,
            lastBatteryActivityAt = nowMs.coerceAtLeast(1L)
        ).normalized()
    }

    /**
     * Without a profile, the sentence never includes a recent-activity reason.
     */
    fun promptStatusLine(state: PhoneBatteryState): String =
        promptStatusLine(state, null, System.currentTimeMillis())

    /** 给 prompt 用的手机电量状态句。 */
    fun promptStatusLine(
        state: PhoneBatteryState,
        profile: TaPhoneProfile?,
        nowMs: Long = System.currentTimeMillis()
    ): String {
        // The reason appears only if it is non-blank and recorded within the last hour. A
        // timestamp in the future gives a negative gap and is dropped.
        val recentReason = profile?.lastBatteryActivity?.takeIf {
            it.isNotBlank() && nowMs - profile.lastBatteryActivityAt in 0L..(60 * 60_000L)
        }
        val reasonPart = recentReason?.let { "$it，" }.orEmpty()
        val chargeEtaPart = if (state.charging && state.level < 100) {
            // Level 70 gives 30 / 1.1 ≈ 27 minutes. Level 40 gives 54.5, rounded to 55, which
            // switches to hours: (55 + 15) / 60 = 1 hour.
            val mins = ((100 - state.level) / CHARGE_PER_MIN).roundToInt().coerceAtLeast(1)
            if (mins >= 55) {
                val hours = ((mins + 15) / 60).coerceAtLeast(1)
                "约 $hours 小时充满"
            } else {
                "约 $mins 分钟充满"
            }
        } else {
            ""
        }
        // Branch order matters: full wins first, then charging, and a level at or below 20 wins
        // over the auto-unplug note.
        return when {
            state.full ->
                "（手机已充满 100%，还插着线。）"
            state.charging && state.transition == BatteryTransition.AutoChargedFromLow ->
                "（手机正在充电 ${state.level}%，刚才没电自动插上了线，$chargeEtaPart。）"
            state.charging ->
                "（手机正在充电 ${state.level}%，$chargeEtaPart。）"
            state.level <= LOW_THRESHOLD ->
                "（手机还剩 ${state.level}%，${reasonPart}没插线，再耗下去快关机了。）"
            state.transition == BatteryTransition.AutoUnpluggedAfterFull ->
                "（手机还剩 ${state.level}%，之前充满拔掉线了，${reasonPart}没插线。）"
            else ->
                "（手机还剩 ${state.level}%，${reasonPart}没插线。）"
        }
    }
}
