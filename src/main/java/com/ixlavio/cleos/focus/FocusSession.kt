/*
 * Holds the serializable state of one focus session, covering timing, phase, status, companion and
 * reply fields, and derives from its status whether it is still active.
 */
package com.ixlavio.cleos.focus

import kotlinx.serialization.Serializable

/** One focus session. */
@Serializable
data class FocusSession(
    val id: String,
    val taskId: Long? = null,
    val title: String,
    val phase: String = "focus",
    val status: String = "running",
    val plannedMs: Long,
    val remainingMs: Long,
    val segmentElapsed: Long,
    val boot: Int,
    val startedAt: Long,
    val endedAt: Long? = null,
    val restMinutes: Int = 5,
    val companionId: Long? = null,
    val companionName: String = "",
    val startReplyStatus: String = "off",
    val startReply: String? = null,
    val endReplyStatus: String = "off",
    val endReply: String? = null,
) {
    /**
     * Only the exact strings "running" and "paused" count as active, so any other status yields
     * false.
     */
    val active: Boolean get() = status == "running" || status == "paused"
}
