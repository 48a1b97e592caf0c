package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ChatRevision
import com.ixlavio.cleos.data.db.MessageEntity
import kotlin.jvm.internal.Ref

/**
 * Publishes a replacement plus the answer it generated and records whether
 * the commit went through.
 */
suspend fun ChatRepository.commitEdit(
    committed: Ref.BooleanRef,
    plan: ChatRevision,
    replacement: MessageEntity,
    answer: List<MessageEntity>,
) {
    // The replacement goes before its answer; committed carries the outcome back to the caller.
    committed.element = versions.commit(plan, listOf(replacement) + answer, "edit", stamp())
}
