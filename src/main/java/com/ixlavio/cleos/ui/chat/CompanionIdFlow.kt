package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.CompanionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Companion of the upstream flow to its id.
 */
class CompanionIdFlow(private val upstream: Flow<CompanionEntity>) : Flow<Long> {
    /**
     * Each call collects upstream anew, with a fresh CompanionIdCollector around the collector.
     */
    override suspend fun collect(collector: FlowCollector<Long>) =
        upstream.collect(CompanionIdCollector(collector))
}
