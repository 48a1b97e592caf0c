/*
 * Per-companion schedule record holding a revision, a context hash and the nextAt time.
 */
package com.ixlavio.cleos.data.db

data class WorldPictureScheduleEntity(
    val companionId: Long,
    val companionCreatedAt: Long,
    val revision: String,
    val contextHash: String,
    val nextAt: Long,
)
