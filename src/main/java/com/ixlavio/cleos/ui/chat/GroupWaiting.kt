/*
 * Classifies group reply rows as waiting, splits them into replying, leading and queued speakers,
 * and turns split's GroupWaitingState plus per-message progress into a status label.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.GroupReplyProgress
import com.ixlavio.cleos.ai.GroupReplyStage
import com.ixlavio.cleos.ai.GroupToolRules
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.GroupMessageEntity

/**
 * 群聊中正在回复的发言者状态。`running` 的行可并行显示；否则按队列顺序取第一位。
 */
internal object GroupWaiting {

    fun isWaiting(row: GroupMessageEntity, streaming: Set<Long>): Boolean {
        if (row.role == "assistant" && row.status in setOf("pending", "running")) {
            // Any of these means the row already shows something, so it is not waiting.
            val hasVisibleState = row.id in streaming ||
                row.content.isNotEmpty() ||
                row.audio != null ||
                !row.error.isNullOrBlank() ||
                MessageImages.decode(row.images).isNotEmpty()
            if (!hasVisibleState) {
                // 没有工具记录和提示时仍算等待中
                val trace = GroupToolRules.decode(row.toolTrace)
                return trace.records.isEmpty() && trace.notice.isEmpty()
            }
        }
        return false
    }

    fun split(rows: List<GroupMessageEntity>): GroupWaitingState {
        val running = rows.filter { it.status == "running" }
        // Any running row makes all running rows both active and lead, with the rest queued in
        // their given order: [A pending, B running, C pending] gives active=lead=[B], queued=[A,
        // C].
        if (running.isNotEmpty()) {
            return GroupWaitingState(
                active = running,
                lead = running,
                queued = rows.filter { it.status != "running" }
            )
        }
        // Otherwise order decides: [A, B] gives lead=[A], queued=[B]; empty input gives all three
        // lists empty.
        return GroupWaitingState(
            active = emptyList(),
            lead = rows.take(1),
            queued = rows.drop(1)
        )
    }

    fun name(row: GroupMessageEntity): String = row.speakerName.ifBlank { "TA" }

    fun stageText(stage: GroupReplyStage?): String {
        return when (stage) {
            GroupReplyStage.WAITING -> "等待回应"
            GroupReplyStage.THINKING -> "正在思考"
            GroupReplyStage.ANSWERING -> "正在回复"
            GroupReplyStage.TOOLS -> "正在处理"
            GroupReplyStage.SPEAKING -> "准备语音"
            null -> "正在连接"
        }
    }

    fun label(state: GroupWaitingState, progress: Map<Long, GroupReplyProgress>): String {
        return if (state.active.isNotEmpty()) {
            val names = state.active.joinToString("、") { name(it) }
            // The stage comes only from the first active row; a missing progress entry gives
            // "正在连接".
            names + " " + stageText(progress[state.active.first().id]?.stage)
        } else {
            // lead.first() needs split to have had at least one row.
            name(state.lead.first()) + " 准备接话"
        }
    }
}
