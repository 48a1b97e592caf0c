package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageDeletion
import com.ixlavio.cleos.data.db.MessageEntity

/**
 * Deletes the planned messages, drops the stored versions that reference them
 * and returns the removed rows plus the removed versions.
 */
suspend fun ChatRepository.deleteMessagesRemoved(
    conversations: List<Long>,
    ids: Set<Long>,
): List<MessageEntity> {
    // Rows are gathered per conversation so the plan sees every candidate, not just the requested
    // ids.
    val rows = conversations.flatMap { db.messages().forFavorite(it) }
    val plan = MessageDeletion.plan(rows, ids)
    plan.deleted.forEach { db.messages().delete(it) }
    // Skipped when empty, so no update runs with an empty id list.
    if (plan.clearTools.isNotEmpty()) db.messages().clearToolCalls(plan.clearTools.toList())
    val removed = conversations.flatMapTo(ArrayList()) {
        db.conversations().invalidateDeletedHistory(it)
        versions.removeForDeleted(it, plan.deleted)
    }
    // Returned rows are filtered by the plan's deleted set, then the removed versions follow.
    return rows.filter { it.id in plan.deleted } + removed
}
