/*
 * Holds a companion's album schedule: revision, context hash and next due time.
 */
package com.ixlavio.cleos.data.db

data class WorldAlbumScheduleEntity(
    val companionId: Long,
    val companionCreatedAt: Long,
    val revision: String,
    val contextHash: String,
    val nextAt: Long
)
