package com.ixlavio.cleos.ai

// 翻看对方手机：当前不可用，统一以失败结束。
suspend fun phoneTranslationUnavailable(chatId: Long, peerName: String): ToolOutcome = throw ToolFailure(
    "当前无法翻看对方的手机。",
    "暂时不可用",
)
