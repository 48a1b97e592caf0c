/*
 * Always throws IllegalStateException via error(), not ToolFailure, so nothing returns.
 */
package com.ixlavio.cleos.ai

// 表情回应：不可用，不假装发出。
suspend fun expressionReplyUnavailable(callId: Long, peerUserId: Long, sticker: String, withWatch: Boolean) {
    error("表情回应不可用")
}
