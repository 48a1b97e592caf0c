/*
 * Settles a running turn from its replies' statuses; missing or non-running turns are skipped.
 */
package com.ixlavio.cleos.ai

// 一轮只有全部回复都发送完毕才算完成。
suspend fun finishTurn(repository: GroupChatRepository, turnId: Long) {
    val turn = repository.dao.turn(turnId) ?: return
    if (turn.status != "running") return
    // With no replies, all() returns true, so the turn is marked completed.
    val complete = repository.dao.replies(turnId).all { it.status == "sent" }
    repository.dao.turnStatus(turnId, if (complete) "completed" else "failed")
}
