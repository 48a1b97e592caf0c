package com.ixlavio.cleos.ai

// 生图不可用：统一以失败结束。
suspend fun imageGenerationUnavailable(callId: Long, peerName: String, description: String, style: String): ToolOutcome = throw ToolFailure(
    "暂时没有可用的生图能力。",
    "生图不可用",
)
