/*
 * Always throws ToolFailure with two messages and never returns a ToolOutcome.
 */
package com.ixlavio.cleos.ai

internal suspend fun visionModelUnavailable(chatId: Long, userId: Long, peerName: String, imageId: String): ToolOutcome = throw ToolFailure(
    "当前未开启或未配置视觉识图模型。",
    "视觉模型未就绪",
)
