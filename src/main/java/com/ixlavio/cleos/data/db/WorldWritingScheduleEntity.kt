/*
 * Plain record pairing a companion and its creation time with a revision, context hash and next
 * timestamp.
 */
package com.ixlavio.cleos.data.db

data class WorldWritingScheduleEntity(
    val companionId: Long,
    val companionCreatedAt: Long,
    val revision: String,
    val contextHash: String,
    val nextAt: Long,
)
