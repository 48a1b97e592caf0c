package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.db.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Emits the latest conversation for the given id, or null when there is no
 *  conversation (id <= 0). */
class LatestConversations(private val model: SettingsViewModel) {
    suspend operator fun invoke(collector: FlowCollector<ConversationEntity?>, id: Long) {
        // Each query result maps to its first row, so an empty result emits null, like a
        // non-positive id.
        if (id > 0L) collector.emitAll(model.c.db.conversations().observeFor(id).map { it.firstOrNull() })
        else collector.emitAll(flowOf(null))
    }
}
