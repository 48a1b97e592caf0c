package com.ixlavio.cleos.ai

// 远期回忆库：当前不可用，统一以失败结束。
suspend fun olderMemoryLibraryUnavailable(callId: Long, query: String, maxResults: Int): ToolOutcome = throw ToolFailure(
    "现在还翻不到更早的记忆库。",
    "回忆库不可用",
)
