package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes anew to the preferences flow and maps every snapshot to the flag.
 */
internal class SettingsRepositoryTodoCalendarFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TodoCalendarCollector(collector, repository))
    }
}
