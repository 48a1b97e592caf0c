package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonObject

// 跨屏陪伴 opt-in 未开启：统一拒绝。
suspend fun crossScreenCompanionDisabled(callId: Long, peerUserId: Long, arguments: JsonObject): ToolOutcome = throw ToolFailure(
    "对方未开启跨屏陪伴能力。",
    "跨屏陪伴未开启",
)
