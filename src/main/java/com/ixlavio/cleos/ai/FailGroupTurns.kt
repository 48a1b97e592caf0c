/*
 * Mirrors the cancel path with status failed and a different retry text; if either dao call
 * throws, withTransaction rolls back both.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction

// 在同一个事务里把该群被中断的消息和轮次标为 failed。
suspend fun failGroupTurns(repository: GroupChatRepository, groupId: Long) {
    repository.db.withTransaction {
        repository.dao.interruptMessages(
            groupId,
            "failed",
            "这轮没有完成，可以重试"
        )
        repository.dao.interruptTurns(groupId, "failed")
    }
}
