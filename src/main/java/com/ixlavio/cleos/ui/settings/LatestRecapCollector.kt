/*
 * Forwards only the recap of the first conversation in each emitted list, and emits null for an
 * empty list.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.db.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

class LatestRecapCollector(private val collector: FlowCollector<String?>) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) = collector.emit(value.firstOrNull()?.recap)
}
