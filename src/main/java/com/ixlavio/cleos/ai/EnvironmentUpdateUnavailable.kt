package com.ixlavio.cleos.ai

// 心境更新：当前不可用，不返回成功。
suspend fun environmentUpdateUnavailable(chatId: Long, peerName: String): ToolOutcome = throw ToolFailure(
    "当前无法更新当下心境。",
    "暂时不可用",
)
