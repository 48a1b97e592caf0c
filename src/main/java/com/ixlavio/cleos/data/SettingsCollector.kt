/*
 * Maps each Preferences snapshot to AppSettings through the repository's toSettings and forwards
 * it downstream, giving one emission per snapshot.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.toSettings(value))
    }
}
