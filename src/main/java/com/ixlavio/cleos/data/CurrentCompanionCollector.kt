/*
 * Turns a stream of Preferences snapshots into a stream of the stored current companion id,
 * emitting null when the key is unset.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentCompanionCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.currentCompanion])
    }
}
