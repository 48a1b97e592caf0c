/*
 * Wraps an upstream flow so that each collection forwards every value through
 * MemoryCountMapCollector, which emits list sizes.
 */
package com.ixlavio.cleos.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把上游的列表映射为条数。
 */
internal class MemoryCountMapFlow(
    private val upstream: Flow<Any?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MemoryCountMapCollector<Any?>(collector))
    }
}
