package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ToolCallCodec
import com.ixlavio.cleos.data.db.MessageEntity

// The dependency rules for message deletion. Deleting a message is never a bare delete: a message
// advertising tool calls, the `role = 'tool'` rows answering those calls, and the turn that follows
// are one batch.
//
// Rules: (1) a selected `role = 'call'` row takes every row whose `call` points at it with it;
// (2) a message with `tool_calls` owns the conversation's `tool` rows whose `tool_call_id` it
// advertises; when the owner, one of those results, or a selected assistant message in the turn
// after it (up to the next user message without a `note`) is deleted, all its results go too,
// and the owner itself is deleted if its content is blank, or has its `tool_calls` cleared if not.
object MessageDeletion {

    /** What removing [selected] messages entails. */
    data class Plan(
        /** Every message row to delete: the selection plus the rows whose batches vanish with it. */
        val deleted: Set<Long>,
        /** Surviving messages with content whose `tool_calls` must be cleared. */
        val clearTools: Set<Long>,
    )

    /** Plans the cascade for [selected] over [history] (the messages, selected or not). */
    fun plan(history: List<MessageEntity>, selected: Set<Long>): Plan {
        /**
         * Ties on createdAt fall back to id, so turn boundaries stay stable when timestamps
         * collide.
         */
        val ordered = history.sortedWith(compareBy({ it.createdAt }, { it.id }))
        val deleted = ordered.filter { it.id in selected }.mapTo(mutableSetOf()) { it.id }
        val clearTools = mutableSetOf<Long>()
        // Rule 1: rows keyed to a selected call row leave with it.
        val selectedCalls = ordered.filter { it.id in selected && it.role == "call" }
        for (call in selectedCalls) {
            ordered.filter { it.call == call.id }.forEach { deleted.add(it.id) }
        }
        // Rule 2: batches owned by messages advertising tool calls.
        val owners = ordered.filter { !it.toolCalls.isNullOrBlank() }
        for (owner in owners) {
            // The owners filter guarantees toolCalls is non-blank here.
            val callIds = ToolCallCodec.decode(owner.toolCalls!!).map { it.id }.toSet()
            // Results match by call id anywhere in the conversation, not only after the owner.
            val trusted = ordered.filter {
                it.conversationId == owner.conversationId && it.role == "tool" &&
                    it.toolCallId in callIds
            }
            val thread = ordered.filter { it.conversationId == owner.conversationId }
            val index = thread.indexOf(owner)
            // The owner's turn runs until the next user message that is not a note record.
            val turn = thread.drop(index + 1).takeWhile { !(it.role == "user" && it.note == null) }
            val answered = turn.any { it.role == "assistant" && it.id in selected }
            // Skip untouched batches: the owner survives, none of its results were deleted, and no
            // selected assistant reply falls in its turn.
            if (owner.id !in deleted && trusted.none { it.id in deleted } && !answered) continue
            deleted.addAll(trusted.map { it.id })
            // A content-blank owner has nothing left once its tool calls are gone.
            (if (owner.content.isBlank()) deleted else clearTools).add(owner.id)
        }
        /**
         * A selected owner with content is added to clearTools as well, so subtracting keeps each
         * id in only one set.
         */
        return Plan(deleted, clearTools - deleted)
    }
}
