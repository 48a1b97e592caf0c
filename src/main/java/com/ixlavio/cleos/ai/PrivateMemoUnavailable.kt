package com.ixlavio.cleos.ai

// 私密念头：当前不可用，诚实告诉 LLM 失败。
suspend fun privateMemoUnavailable(chatId: Long, peerName: String): ToolOutcome = throw ToolFailure(
    "当前无法记下私密念头。",
    "暂时不可用",
)
