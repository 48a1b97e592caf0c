/*
 * Builds incoming voice-call alert titles and decides whether a stored call may still alert.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.IncomingCallEntity

object IncomingAlertRules {
    fun title(name: String): String = "语音来电 · ${name.trim().ifBlank { "TA" }}"

    /**
     * Shows only between createdAt inclusive and expiresAt exclusive.
     */
    fun canShow(
        enabled: Boolean,
        id: String?,
        row: IncomingCallEntity?,
        now: Long,
    ): Boolean = enabled &&
        !id.isNullOrBlank() &&
        row?.id == id &&
        row.status == "ringing" &&
        row.recordId != null &&
        now >= row.createdAt &&
        now < row.expiresAt
}
