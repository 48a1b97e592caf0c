package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageThoughts
import com.ixlavio.cleos.data.db.MessageEntity
import kotlin.jvm.internal.Ref

/** The closing arms of [ChatRepository.step]'s flow collection: whatever the step resolved to.
 *
 *  A step ends one of two ways. Cleo can call tools AND keep speaking: in that case the prose she
 *  wrote around the tool calls still has to land in the message itself, so we persist the bubble now
 *  and hand back the tool calls for the loop to run. Or she simply said her piece, and the streamed
 *  text stands as the reply. */
internal suspend fun stepFinish(
    wake: Boolean,
    error: Ref.ObjectRef<String?>,
    calls: Ref.ObjectRef<List<ToolCall>>,
    text: StringBuilder,
    literalAllowed: Boolean,
    reasoning: StringBuilder,
    repository: ChatRepository,
    conversationId: Long,
    startedAt: Long,
    splitParagraphs: Boolean,
    thinkingText: StringBuilder,
    thinkingMs: Ref.ObjectRef<Long?>,
    thinkingFrom: Ref.LongRef,
    thoughtShown: Ref.ObjectRef<String>,
): ChatRepository.Step {
    // Worked out once for both endings; a wake turn never carries a thought.
    val thought = if (wake) null else ChatRepository.stepThought(thinkingText, thinkingMs, thinkingFrom, thoughtShown)
    // The prose written around the tool calls is a real reply, so it lands in the persisted bubble too.
    // Empty when the step carries an instant-letter call.
    if (error.element == null && calls.element.isNotEmpty()) {
        val streamedText = text.toString()
        // An instant-letter call drops all prose and stores its calls in the reduced, note-only
        // form.
        val letterCall = calls.element.any { it.name == ToolSpecs.writeInstantLetter.name }
        val proseKept = if (letterCall) "" else WakeOutput.message(streamedText, wake, literalAllowed).orEmpty()
        val alongReasoning = reasoning.toString().ifEmpty { null }
        // A speaking tool gets no tool-call row; its prose is stored only when non-blank, so
        // messageId can be null.
        val speaking = !letterCall && calls.element.any { it.name in ToolSpecs.speaking }
        val messageId = if (!speaking) {
            // Calls for the stored copy; an instant letter is stored in its reduced form.
            val stored = ToolCallCodec.encode(
                if (letterCall) InstantLetterRules.storedCalls(calls.element, pending = true) else calls.element,
            )
            // Reasoning is stored only outside a wake turn.
            repository.db.messages().insert(
                MessageEntity(
                    conversationId = conversationId,
                    role = "assistant",
                    content = proseKept,
                    createdAt = startedAt,
                    toolCalls = stored,
                    reasoning = alongReasoning.takeUnless { wake },
                    thought = thought?.let { MessageThoughts.encode(it) },
                    proactive = wake,
                ),
            )
        } else if (proseKept.isBlank()) null else
            repository.db.messages().insert(
                MessageEntity(
                    conversationId = conversationId,
                    role = "assistant",
                    content = proseKept,
                    createdAt = startedAt,
                    reasoning = alongReasoning.takeUnless { wake },
                    thought = thought?.let { MessageThoughts.encode(it) },
                    proactive = wake,
                ),
            )
        // The conversation is touched even when no row was inserted.
        repository.db.conversations().touch(conversationId, System.currentTimeMillis())
        // The thought travels with the step only when no row was stored; otherwise it already sits
        // on that message.
        return ChatRepository.Step.Called(
            assistant = ApiMessage("assistant", proseKept, calls.element, reasoning = alongReasoning),
            messageId = messageId,
            thought = if (messageId == null) thought else null,
        )
    }
    // A wake with no calls, or with an error, returns the raw streamed text and persists nothing
    // here.
    if (wake) return ChatRepository.Step.Said(text.toString(), error.element, thought = thought, reasoning = reasoning.toString().ifEmpty { null })
    // No tool calls (or an error): the streamed text stands as the reply.
    val message = WakeOutput.message(text.toString(), proactive = false, literalAllowed = literalAllowed)
    // Text that filters down to nothing becomes an error, so the turn never ends as a success with
    // an empty reply; an existing error is kept.
    if (message == null && error.element == null) error.element = "这次没有生成可显示的回复，请重试。"
    repository.finish(
        conversationId, startedAt, message.orEmpty(), error.element,
        closeAiTurn = true, thought = thought, reasoning = reasoning.toString().ifEmpty { null },
        splitParagraphs = splitParagraphs,
    )
    // Success also turns false when the fallback error above was set.
    return ChatRepository.Step.Ended(success = error.element == null)
}
