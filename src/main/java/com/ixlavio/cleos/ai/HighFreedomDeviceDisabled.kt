package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonObject

// 高自由度设备交互 opt-in 未开启：统一拒绝。
suspend fun highFreedomDeviceDisabled(callId: Long, peerUserId: Long, arguments: JsonObject): ToolOutcome = throw ToolFailure(
    "对方未开启高自由度设备交互能力。",
    "设备能力未开启",
)
