/*
 * Builds a checked plan for deleting group-chat messages: either one reply, or a whole round made
 * of the user's anchor message, its turns and their replies. plan first rejects rows from another
 * group and turns or replies still in progress. It then picks the rows to remove, the turns to
 * delete, the turns to rewrite with fewer speakers, and the memory notes whose source message is
 * removed. requireCurrent compares an approved plan with a freshly built one and throws when they
 * differ.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity

object GroupDeletionRules {
    fun plan(
        group: ChatGroupEntity, epoch: Long, selected: GroupMessageEntity,
        anchor: GroupMessageEntity, turns: List<GroupTurnEntity>,
        replies: List<GroupMessageEntity>, wholeRound: Boolean,
        notes: List<GroupMemoryEntity>,
    ): GroupMessageDeletion {
        require(selected.groupId == group.id && anchor.groupId == group.id && anchor.role == "user") {
            "消息不属于这个群"
        }
        require(selected.id > 0 && anchor.id > 0)
        // Duplicate turn ids are rejected, and every turn must hang off this anchor; any failure
        // throws IllegalArgumentException.
        require(turns.distinctBy { it.id }.size == turns.size && turns.all {
            it.groupId == group.id && it.userMessageId == anchor.id && it.status != "running"
        }) { "这一轮还在回复，请先停止" }
        val turnMap = turns.associateBy { it.id }
        require(replies.distinctBy { it.id }.size == replies.size && replies.all {
            it.groupId == group.id && it.role == "assistant" && turnMap.containsKey(it.turnId) &&
                it.status !in setOf("pending", "running")
        }) { "这一轮的回复记录已变化" }
        // For each turn, the speakers of its replies in id order must equal its decoded target
        // list exactly, so a missing, extra or reordered reply fails.
        turns.forEach { turn ->
            val rows = replies.filter { it.turnId == turn.id }.sortedBy { it.id }
            val roster = rows.mapNotNull { it.speakerId }
            val targets = GroupChatRules.ids(turn.targets)
            require(targets.isNotEmpty() && targets.distinct().size == targets.size)
            require(roster == targets) { "这一轮的成员记录不完整" }
        }
        require(if (selected.role == "user") selected == anchor
            else replies.contains(selected)) { "原消息已变化" }
        // A selected user message with one or more turns removes the whole round; with no turns,
        // only that message is removed.
        val whole = turns.isNotEmpty() && (wholeRound || selected.role == "user")
        val selectedRows = if (whole) (listOf(anchor) + replies).sortedBy { it.id }
            else listOf(selected)
        val removed = selectedRows.map { it.id }.toSet()
        val deleteTurns = mutableListOf<Long>()
        val updates = mutableListOf<GroupTurnEntity>()
        // A turn that keeps some replies survives with its roster narrowed to the remaining speakers.
        turns.forEach { turn ->
            val left = replies.filter { it.turnId == turn.id && it.id !in removed }
                .sortedBy { it.id }
            when {
                // With wholeRound set, every turn is deleted, even one whose replies were not
                // selected.
                whole || left.isEmpty() -> deleteTurns.add(turn.id)
                // A turn that lost no replies is added to neither list.
                replies.any { it.turnId == turn.id && it.id in removed } -> {
                    // Example: if the remaining replies are all "sent", the status becomes
                    // "completed"; otherwise a "cancelled" or "interrupted" status is kept, and
                    // any other status becomes "failed".
                    updates.add(turn.copy(
                        targets = GroupChatRules.encode(left.map { reply ->
                            requireNotNull(reply.speakerId)
                        }),
                        status = if (left.all { it.status == "sent" }) "completed"
                            else turn.status.takeIf { it in setOf("cancelled", "interrupted") }
                                ?: "failed",
                    ))
                }
            }
        }
        require(notes.all { it.sourceMessageId !in removed || it.groupId == group.id }) {
            "小本本来源不属于这个群"
        }
        // Sorting by id means the input order of turns, replies and notes does not change the
        // plan.
        return GroupMessageDeletion(
            group.id, group.createdAt, epoch, selected, anchor,
            turns.sortedBy { it.id }, replies.sortedBy { it.id }, whole,
            selectedRows, deleteTurns, updates,
            notes.filter { it.sourceMessageId in removed }.sortedBy { it.id },
        )
    }

    /**
     * Any difference between the two plans throws IllegalStateException, so the caller must choose
     * again.
     */
    fun requireCurrent(
        approved: GroupMessageDeletion,
        current: GroupMessageDeletion,
    ) {
        check(approved == current) { "这轮内容已变化，请取消后重新选择，核对删除范围" }
    }
}
