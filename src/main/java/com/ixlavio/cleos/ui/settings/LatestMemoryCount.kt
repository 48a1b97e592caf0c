package com.ixlavio.cleos.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Live count of the memories stored for the given conversation; 0 when there is none. */
class LatestMemoryCount(private val model: SettingsViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Int>, id: Long) {
        // Non-positive ids never touch the database; they emit one 0, then the flow ends.
        if (id <= 0L) collector.emitAll(flowOf(0))
        else collector.emitAll(model.c.db.memories().observeFor(id).map { it.size })
    }
}
