package com.ixlavio.cleos.ai

// 世界便签：当前不可用，不返回成功。
suspend fun worldPostcardUnavailable(chatId: Long, peerName: String): ToolOutcome = throw ToolFailure(
    "当前无法留下世界便签。",
    "暂时不可用",
)
