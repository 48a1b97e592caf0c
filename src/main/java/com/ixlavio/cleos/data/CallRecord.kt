package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Timeline of a phone call.
 */
@Serializable
data class CallRecord(
    /** Time the call was answered. */
    val answeredAt: Long? = null,
    /** Time the call ended. */
    val endedAt: Long? = null,
    val incoming: Boolean = false,
    val outcome: String? = null,
) {
    /** Duration between answering and ending, never negative; null if either time is missing. */
    val talkedMs: Long?
        get() = when {
            // Null, not 0, keeps a missing time distinct from a zero-length call; answeredAt 1000
            // and endedAt 61000 give 60000.
            answeredAt == null || endedAt == null -> null
            else -> (endedAt - answeredAt).coerceAtLeast(0L)
        }
}
