/*
 * Fails every browser-history request by throwing ToolFailure with two fixed messages, so no
 * ToolOutcome is produced.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.browserHistoryUnavailable(id: Long, query: String, limit: Int): ToolOutcome {
        throw ToolFailure("当前无法读取手机浏览器记录。", "浏览器记录不可用")
    }
