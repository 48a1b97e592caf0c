/*
 * Each slot still pending or running is closed as a cancelled reply, then the turn is settled from
 * all its stored replies.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

/** Cancels the unfinished replies of a call round and settles the round's turn status. */
internal suspend fun GroupChatRepository.finishCallRound(slots: List<GroupMessageEntity>) {
    slots.forEach { slot ->
        val current = dao.message(slot.id)
        if (current?.status in setOf("pending", "running")) {
            if (dao.message(slot.id)?.status == "pending") dao.beginReply(slot.id)
            dao.finishReply(slot.id, requireNotNull(slot.turnId), "", "cancelled", "\u901a\u8bdd\u8fd9\u8f6e\u5df2\u505c\u6b62")
        }
    }
    // Throws if the slot list is empty or the first slot has no turnId.
    val turn = requireNotNull(slots.first().turnId)
    // One unsent reply, such as one cancelled out of three, makes the whole turn cancelled.
    dao.turnStatus(turn, if (dao.replies(turn).all { it.status == "sent" }) "completed" else "cancelled")
}
