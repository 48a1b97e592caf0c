/*
 * Throws ToolFailure for every incoming-call request, so the declared String result is never
 * returned.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.incomingCallUnavailable(
    contactId: Long,
    durationMinutes: Long,
    message: String
): String {
        throw ToolFailure("主动来电当前不可用。", "")
    }
