/*
 * Presents a Preferences flow as a Flow of AppSettings. Each call to collect starts a new
 * collection of the source, wrapped in a SettingsCollector.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        flow.collect(SettingsCollector(collector, repository))
    }
}
