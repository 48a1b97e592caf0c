/*
 * Turns battery readings into a PhoneBatteryState. fromValues checks them and works out the
 * percent and flags, fromIntent feeds it an intent's extras (-1 for any missing one), and
 * readCurrent fetches the sticky intent and falls back when it gets nothing usable.
 */
package com.ixlavio.cleos.ui.phone

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.ixlavio.cleos.data.PhoneBatteryState

import kotlin.ranges.coerceIn

/** Builds a [PhoneBatteryState] from the sticky ACTION_BATTERY_CHANGED intent. */
object DeviceBattery {

    fun fromValues(
        level: Int,
        scale: Int,
        status: Int,
        plugged: Int = -1,
    ): PhoneBatteryState? {
        // Missing extras arrive as -1, so a scale of 0 or below, or a level outside 0..scale,
        // gives null.
        if (scale <= 0 || level !in 0..scale) return null
        // Widened to Long before multiplying; level 37 of scale 50 gives 3700 / 50 = 74.
        val pct = ((level * 100L) / scale).toInt().coerceIn(0, 100)
        val charging = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> true
            // A full battery counts as charging unless plugged is 0, and the default -1 counts as
            // plugged in.
            BatteryManager.BATTERY_STATUS_FULL -> plugged != 0
            else -> false
        }
        // Full is reported only while charging, so a full battery that is unplugged has full =
        // false.
        val full = charging && (status == BatteryManager.BATTERY_STATUS_FULL || pct >= 100)
        return PhoneBatteryState(pct, charging, full)
    }

    fun fromIntent(intent: Intent?): PhoneBatteryState? {
        if (intent == null) return null
        return fromValues(
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
        )
    }

    /** Reads the current battery state, falling back to a full, unplugged battery. */
    fun readCurrent(context: Context): PhoneBatteryState {
        val sticky = runCatching {
            context.applicationContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
        }.getOrNull()
        return fromIntent(sticky)
            ?: PhoneBatteryState(level = 100, charging = false, full = false)
    }
}
