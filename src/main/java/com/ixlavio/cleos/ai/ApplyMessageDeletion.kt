/*
 * Recomputes the deletion plan from the approved request and insists it still matches, then
 * deletes the listed messages and turns and rewrites the surviving turns.
 */
package com.ixlavio.cleos.ai

internal suspend fun GroupChatRepository.applyMessageDeletion(approved: GroupMessageDeletion) {
    val current = deletionPlan(
        approved.groupId, approved.selected.id, approved.wholeRound,
        approved.epoch, approved.groupCreatedAt,
    )
    // 重新计算的删除计划必须与已批准的一致。
    GroupDeletionRules.requireCurrent(approved, current)
    // Each check compares the rows the DAO reports against the approved list sizes, so deleting 2
    // of 3 listed messages throws IllegalStateException.
    check(dao.deleteMessages(approved.groupId, approved.removed.map { it.id }) == approved.removed.size)
    check(dao.deleteTurns(approved.groupId, approved.removeTurns) == approved.removeTurns.size)
    approved.updateTurns.forEach {
        check(dao.afterMessageDeletion(approved.groupId, it.id, it.targets, it.status) == 1)
    }
}
