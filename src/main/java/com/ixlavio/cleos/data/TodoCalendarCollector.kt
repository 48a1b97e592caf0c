package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the to-do calendar flag, treating a missing value as false.
internal class TodoCalendarCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Runs once per preferences snapshot and passes every value on, repeated ones included.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.todoCalendarKey] ?: false)
    }
}
