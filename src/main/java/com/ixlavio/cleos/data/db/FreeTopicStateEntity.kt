package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-Companion free topic schedule. [attemptDay]/[attempts] count the claims made on one day,
 * so [FreeTopicDao.claim] can cap them.
 */
@Entity(tableName = "free_topics")
data class FreeTopicStateEntity(
    @PrimaryKey val companionId: Long,
    val nextAt: Long,
    val attemptDay: Long? = null,
    val attempts: Int = 0,
)
