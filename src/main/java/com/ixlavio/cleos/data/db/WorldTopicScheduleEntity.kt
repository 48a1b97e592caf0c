/*
 * Holds a companion's revision and nextAt, plus lastQuery and lastQueryAt, which default to empty
 * and zero.
 */
package com.ixlavio.cleos.data.db

data class WorldTopicScheduleEntity(
    val companionId: Long,
    val companionCreatedAt: Long,
    val revision: String,
    val nextAt: Long,
    val lastQuery: String = "",
    val lastQueryAt: Long = 0L,
)
