/*
 * Exposes the battery state to Compose as observable state. A first read inside remember gives the
 * first frame a value. A DisposableEffect then reads again and, while active, registers a receiver
 * whose broadcasts overwrite the state until the effect is disposed.
 */
@file:JvmName("DeviceBatteryKt")

package com.ixlavio.cleos.ui.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.ixlavio.cleos.data.PhoneBatteryState

/**
 * Compose binding for [DeviceBattery]: reads the current battery state and, while [active], keeps it
 * updated from ACTION_BATTERY_CHANGED. When [enabled] is false the device is not read and a full,
 * unplugged battery is reported.
 */
@Composable
fun rememberDeviceBatteryState(
    enabled: Boolean = true,
    active: Boolean = true,
): PhoneBatteryState {
    val context = LocalContext.current
    // Keyed on context and enabled, so changing enabled rebuilds the state with a fresh read or
    // the placeholder.
    val state = remember(context, enabled) {
        mutableStateOf(
            if (enabled) DeviceBattery.readCurrent(context)
            else PhoneBatteryState(100, false, false),
        )
    }

    DisposableEffect(context, enabled, active) {
        if (!enabled) {
            return@DisposableEffect onDispose { }
        }

        // Runs on every restart of the effect, so turning active off still leaves a current
        // reading.
        state.value = DeviceBattery.readCurrent(context)
        if (!active) {
            return@DisposableEffect onDispose { }
        }

        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                DeviceBattery.fromIntent(intent)?.let { state.value = it }
            }
        }
        // If registration throws, no receiver is active and sticky is null, so the state keeps the
        // last read.
        val sticky = runCatching {
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.getOrNull()
        DeviceBattery.fromIntent(sticky)?.let { state.value = it }

        onDispose {
            // Guarded because unregistering a receiver whose registration failed throws.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    return state.value
}
