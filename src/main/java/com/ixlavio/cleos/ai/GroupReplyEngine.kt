/*
 * Runs one round of group replies and streams each member's reply from the backend. round goes
 * through up to four message slots in list order and skips slots that are already sent or that
 * don't match a requested id. It calls respond only for slots that begin accepts. reply collects
 * one backend event stream under a timeout. It builds up the delta text, reports a stage only when
 * the stage changes, and returns the trimmed text or throws.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

object GroupReplyEngine {
    const val REPLY_TIMEOUT_MS = 3L * 60L * 1000L

    suspend fun round(
        slots: List<GroupMessageEntity>,
        only: Long?,
        begin: suspend (Long) -> Boolean,
        respond: suspend (GroupMessageEntity) -> Unit,
    ) {
        require(slots.size <= 4)
        for (slot in slots) {
            // Checked before each slot, so a cancelled round stops between members instead of
            // starting the next one.
            currentCoroutineContext().ensureActive()
            // A non-null only limits the round to that one slot; with null, every unsent slot is
            // processed.
            if (only != null && only != slot.id) continue
            if (slot.status == "sent") continue
            // begin can turn a slot down by returning false, and then respond is never called for
            // it.
            if (begin(slot.id)) respond(slot)
        }
    }

    /**
     * One group backend request, bounded by [timeoutMillis]. Returns the trimmed
     * reply text or throws [GroupReplyTimeoutException] when the time runs out.
     */
    suspend fun reply(
        events: Flow<ChatEvent>,
        timeoutMillis: Long = REPLY_TIMEOUT_MS,
        onStage: (GroupReplyStage) -> Unit = {},
        onText: (String) -> Unit,
    ): String {
        require(timeoutMillis > 0L)
        val text = StringBuilder()
        var stage = GroupReplyStage.WAITING
        fun progress(next: GroupReplyStage) {
            if (next != stage) {
                stage = next
                onStage(next)
            }
        }
        // On timeout, withTimeoutOrNull returns null, which the elvis below turns into
        // GroupReplyTimeoutException.
        return withTimeoutOrNull(timeoutMillis) {
            events.collect { event ->
                currentCoroutineContext().ensureActive()
                when (event) {
                    is ChatEvent.Delta -> {
                        // Caps the built-up text at 16,000 chars. For example, 15,990 buffered
                        // plus a 20-char delta throws IllegalStateException.
                        check(text.length + event.text.length <= 16_000) {
                            "这段回复太长了，请重试"
                        }
                        text.append(event.text)
                        // Whitespace-only deltas leave the stage as it is.
                        if (text.isNotBlank()) progress(GroupReplyStage.ANSWERING)
                        onText(text.toString())
                    }
                    is ChatEvent.Reasoning -> {
                        // Show thinking only while no answer text is visible yet.
                        if (stage != GroupReplyStage.ANSWERING && event.text.isNotBlank()) {
                            progress(GroupReplyStage.THINKING)
                        }
                    }
                    is ChatEvent.ToolCalls -> {
                        // Any non-empty list of tool calls fails the whole reply.
                        check(event.calls.isEmpty()) { "本版群聊暂未接入工具，这次没有执行操作" }
                    }
                }
            }
            currentCoroutineContext().ensureActive()
            // Output that is blank after trimming also fails.
            text.toString().trim().also { check(it.isNotEmpty()) { "TA 没有返回文字，请重试" } }
        } ?: throw GroupReplyTimeoutException()
    }
}
