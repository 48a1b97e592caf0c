/*
 * Throws ToolFailure for every unlock request, whichever requester asks.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.unlockUnavailable(id: Long, requester: String): ToolOutcome {
        throw ToolFailure("当前无法解锁对方的手机。", "暂时不可用")
    }
