package com.ixlavio.cleos.ai

/** Collects the streamed text deltas into [buffer]. */
private class InspectImageCollector(val buffer: StringBuilder) : kotlinx.coroutines.flow.FlowCollector<ChatEvent> {
    /**
     * Events that are not Delta are dropped, so nothing else reaches buffer.
     */
    override suspend fun emit(value: ChatEvent) { if (value is ChatEvent.Delta) buffer.append(value.text) }
}
