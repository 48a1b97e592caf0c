package com.ixlavio.cleos.ui.focus

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.focus.FocusSession
import com.ixlavio.cleos.focus.FocusTimer

import kotlinx.coroutines.delay

/** Ticks the monotonic clock twice a second and reconciles once a running session has run out. */
suspend fun tickElapsed(active: FocusSession?, c: AppContainer, elapsed: MutableLongState) {
    while (true) {
        // Monotonic clock, so wall-clock changes cannot shift the remaining time.
        elapsed.longValue = SystemClock.elapsedRealtime()
        // Fires on every tick while active still reports running with zero remaining; a null
        // session never reconciles.
        if (active?.status == "running" && FocusTimer.remaining(active, elapsed.longValue) == 0L) {
            c.focus.reconcile()
        }
        delay(500)
    }
}
