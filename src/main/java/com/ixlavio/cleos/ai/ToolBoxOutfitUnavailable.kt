/*
 * Throws ToolFailure for every outfit action, so no outfit is ever changed through this call.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.outfitUnavailable(
    id: Long,
    action: String,
    wardrobeItem: String,
    customName: String
): ToolOutcome {
        throw ToolFailure("当前无法更换一起听装扮。", "无法更换装扮")
    }
