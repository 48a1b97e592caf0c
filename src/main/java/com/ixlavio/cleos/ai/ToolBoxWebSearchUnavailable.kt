/*
 * Throws ToolFailure for every web-search query, so no ToolOutcome is ever produced.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.webSearchUnavailable(id: Long, query: String): ToolOutcome {
        throw ToolFailure("当前无法连接互联网搜索网页。", "网络不可用")
    }
