/*
 * Loads the reply messages stored for one turn from the group DAO.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

internal class StartJobReplies(
    private val repository: GroupChatRepository,
    private val turnId: Long,
) {
    suspend operator fun invoke(): List<GroupMessageEntity> = repository.dao.replies(turnId)
}
