package com.ixlavio.cleos.ai

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** The collector for the step's result flow: the deltas Cleo speaks, the reasoning fragments, and the
 *  tool calls she decided to make, if she asked for any. A Delta closes any open thinking beat,
 *  accumulates the text and updates the live bubble; a Reasoning fragment streams as a still-open
 *  "thinking" bubble, the raw chain buffered as the thought (not on a wake). The tool calls are only
 *  stored here and used once the flow ends. Its inputs are resolved once by [ChatRepository.step]. */
internal class StepFlowCollector(
    private val text: StringBuilder,
    private val thoughtShown: Ref.ObjectRef<String>,
    private val thinkingMs: Ref.ObjectRef<Long?>,
    private val conversationId: Long,
    private val reasoning: StringBuilder,
    private val showThought: Boolean,
    val wake: Boolean,
    private val thinkingText: StringBuilder,
    private val thinkingFrom: Ref.LongRef,
    private val calls: Ref.ObjectRef<List<ToolCall>>,
    private val repository: ChatRepository,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(event: ChatEvent) {
        // A ToolCalls event replaces any earlier list, so only the last one is run.
        when (event) {
            is ChatEvent.Delta -> {
                // Each Delta calls this, so the first answer text ends the thinking beat and fixes
                // its duration.
                ChatRepository.stepDoneThinking(thinkingText, thinkingMs, thinkingFrom, thoughtShown)
                text.append(event.text)
                // The live bubble carries no content, only the shown thought and an activity label
                // when a thought is visible.
                ChatRepository.stepLive(wake, repository, StreamingReply(
                    conversationId = conversationId,
                    text = "",
                    thinking = false,
                activity = if (thoughtShown.element.isNotBlank()) "正在输入" else null,
                thought = thoughtShown.element,
                thoughtMs = thinkingMs.element,
                finished = false,
                ))
            }
            is ChatEvent.Reasoning -> {
                // Kept to send back with the tool-call message.
                if (event.sendBack) reasoning.append(event.text)
                // Buffer the raw chain as a thinking beat, timed from its first fragment; not on a wake.
                if (showThought && !wake) {
                    // An empty buffer means this is the first fragment, so timing starts here and
                    // only once per beat.
                    if (thinkingText.isEmpty()) thinkingFrom.element = System.currentTimeMillis()
                    thinkingText.append(event.text)
                }
                // Until the answer's first text arrives, stream the thinking so far as the live bubble.
                if (text.isEmpty()) ChatRepository.stepLive(wake, repository, StreamingReply(
                    conversationId = conversationId,
                    text = "",
                    thinking = true,
                thought = thinkingText.toString(),
                ))
            }
            is ChatEvent.ToolCalls -> calls.element = event.calls
        }
    }
}
