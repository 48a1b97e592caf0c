/*
 * Turns each list received from upstream into its size and emits that count downstream.
 */
package com.ixlavio.cleos.ui.settings

import kotlinx.coroutines.flow.FlowCollector

/** [memoryCount] 的收集器：把收到的列表换成条数发往下游。 */
internal class MemoryCountMapCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<*>).size)
    }
}
