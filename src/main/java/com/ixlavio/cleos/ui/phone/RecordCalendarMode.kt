/*
 * Calls settings.setTodoCalendar while holding the mutex, so callers sharing that mutex never run
 * it concurrently.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun recordCalendarMode(
    mutex: Mutex,
    container: AppContainer,
    enabled: Boolean,
    requestedMode: MutableState<Boolean?>
) {
    mutex.withLock {
        // A non-null requestedMode overrides enabled.
        container.settings.setTodoCalendar(requestedMode.value ?: enabled)
    }
}
