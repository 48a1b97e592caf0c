/*
 * Copies the size of each emitted companion list, and the persona of the entry whose id matches
 * viewModel.companionId, into the view model.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.flow.FlowCollector

class CompanionCollector(private val viewModel: SettingsViewModel) : FlowCollector<List<CompanionEntity>> {
    override suspend fun emit(value: List<CompanionEntity>) {
        viewModel.companionCount = value.size
        // If no entity matches, persona keeps its previous value.
        value.firstOrNull { it.id == viewModel.companionId }?.let { viewModel.persona = it.persona }
    }
}
