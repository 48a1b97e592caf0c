/*
 * Collects the chat event stream of one call step. Text deltas are accumulated and spoken as they
 * arrive, and reasoning flagged for sending back is kept. Tool calls are split: speaking calls
 * have their text said at once, while the others are handed back through the shared calls
 * reference.
 */
package com.ixlavio.cleos.ai

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ChatRepositoryCallStepCollector(
    private val firstText: Ref.BooleanRef,
    private val onFirstText: () -> Unit,
    private val fullText: StringBuilder,
    private val reasoning: StringBuilder,
    private val speech: WakeOutput.Speech,
    private val say: (String) -> Unit,
    private val proactive: Boolean,
    private val literalAllowed: Boolean,
    private val sentWords: StringBuilder,
    private val calls: Ref.ObjectRef<List<ToolCall>>,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        when (value) {
            is ChatEvent.Delta -> {
                // Only the first non-blank delta fires onFirstText, and only once; leading blank
                // deltas are still appended but leave the flag set.
                if (firstText.element && value.text.isNotBlank()) {
                    firstText.element = false
                    onFirstText()
                }
                fullText.append(value.text)
                ChatRepository.callStepSpeak(
                    speech,
                    say,
                    value.text,
                )
            }
            is ChatEvent.Reasoning -> {
                if (value.sendBack) reasoning.append(value.text)
            }
            is ChatEvent.ToolCalls -> {
                // Buffered speech is flushed first, so spoken order follows the stream.
                val s = speech.finish()
                if (s.isNotEmpty()) say(s)
                val (sends, others) =
                    value.calls.partition {
                        it.name in ToolSpecs.speaking
                    }
                for (send in sends) {
                    val obj = ToolArgs.parse(send.arguments)
                    val rawWords =
                        obj?.let { ToolArgs.text(it, "text") }?.trim().orEmpty()
                    // A null result from WakeOutput.message becomes empty, and empty words are not
                    // said.
                    val words =
                        WakeOutput.message(
                            rawWords,
                            proactive,
                            literalAllowed,
                        )
                            .orEmpty()
                    if (words.isNotEmpty()) {
                        val line =
                            if (speech.text().isEmpty() && sentWords.isEmpty()) {
                                words
                            } else {
                                "\n$words"
                            }
                        sentWords.append(line)
                        say(line)
                    }
                }
                // Only non-speaking calls are exposed, and each ToolCalls event replaces the list
                // rather than adding to it.
                calls.element = others
            }
        }
    }
}
