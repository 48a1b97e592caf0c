/*
 * Collects a chat event stream into the given builder, appending only delta text.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.flow.FlowCollector

internal class LettersWriteCollector(private val text: StringBuilder) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        if (value is ChatEvent.Delta) text.append(value.text)
    }
}
