/*
 * Maps a flow of conversation lists to a flow of recaps by wrapping each downstream collector in
 * LatestRecapCollector.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.db.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LatestRecapFlow(private val flow: Flow<List<ConversationEntity>>) : Flow<String?> {
    /**
     * Each collect call starts a new collection of the source flow.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(LatestRecapCollector(collector))
}
