/*
 * Fails every sticker-favoriting action by throwing ToolFailure with two fixed messages.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.favoriteStickersUnavailable(id: Long, action: String): ToolOutcome {
        throw ToolFailure("当前无法收藏表情包。", "暂时不可用")
    }
