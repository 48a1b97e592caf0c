package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.CompanionEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the id of each Companion.
 */
class CompanionIdCollector(private val downstream: FlowCollector<Long>) : FlowCollector<CompanionEntity> {
    /**
     * Each Companion becomes exactly one id, in the same order.
     */
    override suspend fun emit(value: CompanionEntity) = downstream.emit(value.id)
}
