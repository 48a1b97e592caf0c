package com.ixlavio.cleos.data.db

/**
 * Per-Companion schedule for one outside source: when the next entry is due.
 */
data class WorldOutsideScheduleEntity(
    val companionId: Long,
    val companionCreatedAt: Long,
    val sourceId: String,
    val revision: String,
    val nextAt: Long,
)
