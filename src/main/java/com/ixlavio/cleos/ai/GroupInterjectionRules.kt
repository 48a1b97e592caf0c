/*
 * Decides whether a running group turn may offer the model a tool to invite one more member,
 * builds that tool's spec from the chosen candidates, checks the member id the model returns, and
 * later recognizes the extra member's reply row. The list from candidates is meant to feed both
 * spec and target. isExtra treats the third id in a turn's target list as the invited speaker.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object GroupInterjectionRules {

    const val TOOL = "invite_group_member"

    fun candidates(
        group: ChatGroupEntity,
        turn: GroupTurnEntity,
        anchor: GroupMessageEntity?,
        speaker: Long,
        replies: List<GroupMessageEntity>,
        members: List<GroupMemberEntity>,
        available: Set<Long>,
        canInvite: Boolean,
    ): List<GroupMemberEntity> {
        val lead = GroupChatRules.ids(turn.targets)
        // Passes only when the turn has two distinct targets, the second being the current
        // speaker, and exactly two assistant replies exist in target order, the first sent and the
        // second running or sent. The anchor must be this turn's user message with an empty
        // mentions string; a null anchor fails the id comparison, which lets later lines read
        // anchor without a null check.
        val eligible = canInvite &&
            group.allowInterjections &&
            turn.status == "running" &&
            turn.groupId == group.id &&
            anchor?.id == turn.userMessageId &&
            anchor.groupId == group.id &&
            anchor.role == "user" &&
            anchor.mentions == "[]" &&
            lead.size == 2 &&
            lead.distinct().size == 2 &&
            lead.last() == speaker &&
            replies.size == 2 &&
            replies.map { it.speakerId } == lead &&
            replies.all {
                it.groupId == group.id &&
                    it.turnId == turn.id &&
                    it.role == "assistant"
            } &&
            replies.first().status == "sent" &&
            replies.last().status in setOf(
                "running",
                "sent",
            )
        if (!eligible) return emptyList()
        // Keeps members list order and drops duplicate companion ids; members A (lead), B, B, C, D
        // give [B, C].
        return members
            .filter {
                it.groupId == group.id &&
                    it.active &&
                    it.companionId in available &&
                    it.companionId !in lead
            }
            .distinctBy { it.companionId }
            .take(2)
    }

    /**
     * A null result means no invite tool is offered this turn.
     */
    fun spec(candidates: List<GroupMemberEntity>): ToolSpec? {
        if (candidates.isEmpty()) return null
        val ids = candidates.map { it.companionId }.distinct()
        return ToolSpec(
            name = TOOL,
            groups = emptySet(),
            action = "请伙伴接话",
            description =
                "只有话题确实适合另一位伙伴补充、且不是重复已有回答时，" +
                    "才邀请一位还没发言的群成员。可以不用，不要每轮邀请。" +
                    "候选：" +
                    candidates.joinToString("、") { "${it.name}（成员 ${it.companionId}）" } +
                    "。这只记下邀请；你成功结束本次回复后才会安排，对方尚未回答。" +
                    "每轮最多多一位，不是后台约定。",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("member_id", buildJsonObject {
                        put("type", "integer")
                        // The enum limits the model's choice to the candidate ids.
                        put("enum", JsonArray(ids.map { JsonPrimitive(it) }))
                        put("description", "从当前候选中选择实际成员编号，不按名字猜测")
                    })
                })
                put("required", JsonArray(listOf(JsonPrimitive("member_id"))))
                // Forbids extra keys, matching target's exact key check.
                put("additionalProperties", false)
            },
        )
    }

    /**
     * Throws IllegalArgumentException unless the arguments hold only member_id with a positive
     * whole number among the candidates: {"member_id": 7} with candidate 7 returns 7, while "7" or
     * 7.0 is rejected.
     */
    fun target(arguments: String, candidates: List<GroupMemberEntity>): Long {
        val args = ToolArgs.parse(arguments)
        require(args != null && args.keys == setOf("member_id")) {
            "接话邀请的参数不完整，没有安排"
        }
        // Only a non-string JSON number is accepted as the member id.
        val target = (args["member_id"] as? JsonPrimitive)
            ?.takeUnless { it.isString }
            ?.content
            ?.toLongOrNull()
        require(target != null && target > 0 && candidates.any { it.companionId == target }) {
            "这位伙伴不在本轮接话候选中，没有安排"
        }
        return target
    }

    /**
     * Checks only turn, group, anchor and speaker, not the row's role or status.
     */
    fun isExtra(
        turn: GroupTurnEntity,
        anchor: GroupMessageEntity?,
        row: GroupMessageEntity,
    ): Boolean {
        val lead = GroupChatRules.ids(turn.targets)
        return lead.size == 3 &&
            anchor?.mentions == "[]" &&
            anchor.id == turn.userMessageId &&
            anchor.groupId == turn.groupId &&
            row.turnId == turn.id &&
            row.groupId == turn.groupId &&
            row.speakerId == lead.last()
    }
}
