/*
 * Gathers streamed ChatEvent values into a StringBuilder owned by the caller. Only Delta events
 * add text, and the limit check can stop the collection.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.flow.FlowCollector

internal class FeedAiWriteCollector(
    private val text: StringBuilder,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        if (value is ChatEvent.Delta) {
            // Caps the accumulated streamed text at 16000 characters.
            check(text.length + value.text.length <= 16000) {
                "TA \u7684\u8f93\u51fa\u8fc7\u957f"
            }
            // Runs only after the check passes, so a delta that is too long leaves the builder
            // unchanged; for example, 15990 held plus 20 new throws.
            text.append(value.text)
        }
    }
}
