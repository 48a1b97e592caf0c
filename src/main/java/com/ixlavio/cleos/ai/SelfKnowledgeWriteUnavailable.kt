package com.ixlavio.cleos.ai

// 自我认知写入：当前不可用，统一以失败结束而非伪写入。
suspend fun selfKnowledgeWriteUnavailable(chatId: Long, peerName: String, isProposal: Boolean): ToolOutcome = throw ToolFailure(
    "当前无法写入自我认知。",
    "暂时不可用",
)
