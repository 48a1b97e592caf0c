/*
 * Builds a member's status label from stage-specific text plus the whole seconds elapsed since
 * startedNanos.
 */
package com.ixlavio.cleos.ai

import kotlin.ranges.coerceAtLeast

data class GroupReplyProgress(
    val startedNanos: Long,
    val stage: GroupReplyStage = GroupReplyStage.WAITING,
) {
    fun label(nowNanos: Long): String {
        // Truncates to whole seconds and floors at 0, so 2.9s shows 2 and a clock behind
        // startedNanos shows 0.
        val seconds = ((nowNanos - startedNanos) / 1_000_000_000L).coerceAtLeast(0L)
        val action = when (stage) {
            GroupReplyStage.WAITING -> "等待接口回复"
            GroupReplyStage.THINKING -> "正在思考"
            GroupReplyStage.ANSWERING -> "正在回复"
            GroupReplyStage.TOOLS -> "正在查询工具"
            GroupReplyStage.SPEAKING -> "正在合成语音"
        }
        return "$action · ${seconds}秒"
    }
}
