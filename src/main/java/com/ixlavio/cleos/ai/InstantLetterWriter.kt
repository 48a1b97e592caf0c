/*
 * Handles a model step that called the instant-letter tool. It checks that the letter is allowed
 * and still answers the newest user message, then sends one letter through the repository's
 * sender. It records a tool reply for every call in the step: the letter call gets the real
 * outcome, and the others get a fixed note that they were not run. Replies are stored on success,
 * on a repeat send or on failure, and the saved tool calls are rewritten with the letter id.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.MessageEntity

internal class InstantLetterWriter(
    private val step: ChatRepository.Step.Called,
    private val offered: Boolean,
    private val inCall: Long?,
    private val chatRepository: ChatRepository,
    private val owner: Long,
    private val anchor: Long?,
    private val wake: Boolean,
    private val conversationId: Long,
    private val origin: String,
    private val onLetter: (Long) -> Unit
) {
    suspend operator fun invoke(): List<ApiMessage> {
        val calls = step.message.toolCalls
        // first throws if the step has no letter call. This runs outside the try, so nothing is
        // stored in that case.
        val chosen = calls.first { it.name == ToolSpecs.writeInstantLetter.name }

        // One tool result per call; only the letter call carries the real outcome.
        fun results(result: String): List<ApiMessage> = calls.map { call ->
            ApiMessage(
                "tool",
                if (call.id == chosen.id) result
                else "本轮只处理一封信，其他分条、语音、来电及工具没有执行；需要资料应先查询，再单独寄信。",
                toolCallId = call.id
            )
        }

        // Rewrites the saved message's calls through InstantLetterRules.storedCalls, then inserts
        // one tool row per result. Only the letter call's row gets an error, and only when there
        // is no letter id.
        suspend fun store(items: List<ApiMessage>, at: Long, letterId: Long?) {
            val saved = step.savedId
            if (saved != null) {
                chatRepository.db.messages().setToolCalls(
                    saved,
                    ToolCallCodec.encode(InstantLetterRules.storedCalls(calls, letterId))
                )
            }
            items.forEach { result ->
                chatRepository.db.messages().insert(
                    MessageEntity(
                        conversationId = conversationId,
                        role = "tool",
                        content = result.content,
                        createdAt = at,
                        toolCallId = result.toolCallId,
                        error = if (result.toolCallId == chosen.id && letterId == null) "信件没有寄出" else null,
                        proactive = wake
                    )
                )
            }
        }

        // Once the results are stored, a later failure must not store them a second time.
        var stored = false
        try {
            // A failed check throws IllegalStateException, which the catch below turns into the
            // tool reply.
            check(offered && inCall == null && ToolGroup.Letters in chatRepository.settings.current().tools) {
                "本次未开放即时写信，没有寄出。"
            }
            val companion = checkNotNull(chatRepository.db.companions().get(owner)) {
                "TA 已不存在，没有寄出。"
            }
            val request = anchor?.let { chatRepository.db.messages().get(it) }
                ?.takeIf { it.conversationId == conversationId }
            // Wake runs have no requesting message, so no requirement is passed and the
            // newest-user check is skipped.
            val required = if (wake) null else InstantLetterRules.requested(request)
            if (!wake) {
                // The first user message that newest(conversationId, 30) returns must be the
                // anchor itself; otherwise the send is refused.
                check(
                    request != null &&
                        chatRepository.db.messages().newest(conversationId, 30)
                            .firstOrNull { it.role == "user" }
                            ?.id == request.id
                ) {
                    "用户已发来新消息，请先回应最新内容。"
                }
            }
            val note = InstantLetterRules.arguments(chosen.arguments)
            var response = emptyList<ApiMessage>()
            val result = chatRepository.instantLetterSender.sendAi(
                owner, companion.createdAt, conversationId, origin, required, note.title, note.body,
                note.themeId, wake
            ) { letterId, at ->
                response = results("已寄出信件 #$letterId。结束本次回复。")
                store(response, at, letterId)
            }
            // When the letter was sent earlier, the reply names that letter's id and is stored
            // with the current time.
            if (!result.fresh) {
                response = results(
                    "这次请求之前已寄出信件 #${result.letterId}，本次没有重复投递。结束本次回复。"
                )
                store(response, System.currentTimeMillis(), result.letterId)
            }
            stored = true
            // The callback runs only after the results are stored.
            onLetter(result.letterId)
            return response
        } catch (e: Exception) {
            val failed = results("信件没有寄出：${e.message ?: "请检查参数后重试"}")
            if (!stored) {
                store(failed, System.currentTimeMillis(), null)
            }
            return failed
        }
    }
}
