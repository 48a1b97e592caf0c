/*
 * Carries the tallies of one import run and turns them into a single Chinese summary line.
 */
package com.ixlavio.cleos.data

data class DeepSeekImportResult(val sessions: Int, val messages: Int, val images: Int, val missingImages: Int, val skipped: Int, val unreadable: Int) {
    fun summary(): String {
        val text = StringBuilder()
        text.append("已导入 ").append(sessions).append(" 段会话、").append(messages).append(" 条消息")
        // Each later clause is added only for a positive count, so sessions=3 and messages=40 with
        // every other count zero yields just the opening clause.
        if (images > 0) text.append("、").append(images).append(" 张图片")
        if (missingImages > 0) text.append("。").append(missingImages).append(" 张图片缺失或无法读取")
        if (skipped > 0) text.append("。跳过 ").append(skipped).append(" 段已导入的会话")
        if (unreadable > 0) text.append("。").append(unreadable).append(" 段会话为空或无法读取")
        return text.toString()
    }
}
