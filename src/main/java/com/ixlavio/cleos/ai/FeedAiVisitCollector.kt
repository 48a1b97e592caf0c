/*
 * Accumulates Delta text from a chat stream into a builder owned by the caller and ignores all
 * other events.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.flow.FlowCollector

/** 流式回复暂存：累计超过 16000 字符直接中止。 */
private class FeedAiVisitCollector(private val text: StringBuilder) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        if (value is ChatEvent.Delta) {
            // Throws IllegalStateException before appending if the total would exceed 16000.
            check(text.length + value.text.length <= 16000) { "TA 的输出过长" }
            text.append(value.text)
        }
    }
}
