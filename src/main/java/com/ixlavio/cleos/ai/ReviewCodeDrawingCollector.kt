/*
 * Collects streamed reply text: Delta events append to buffer, and all other events are skipped.
 */
package com.ixlavio.cleos.ai

private class ReviewCodeDrawingCollector(val buffer: StringBuilder) : kotlinx.coroutines.flow.FlowCollector<ChatEvent>{
        override suspend fun emit(value: ChatEvent) { if (value is ChatEvent.Delta) buffer.append(value.text) }
    }
