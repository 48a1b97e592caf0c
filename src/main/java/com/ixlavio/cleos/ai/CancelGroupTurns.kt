/*
 * Applies the dao's interrupt updates to a group's messages and turns with status cancelled, in
 * one Room transaction so both commit or neither.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction

suspend fun cancelGroupTurns(repository: GroupChatRepository, groupId: Long) {
    repository.db.withTransaction {
        repository.dao.interruptMessages(
            groupId,
            "cancelled",
            "这轮已停止，可以重试"
        )
        repository.dao.interruptTurns(groupId, "cancelled")
    }
}
