/*
 * Describes one feed_visits row per companion: its schedule, its attempt day and its daily
 * counters.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "feed_visits")
data class FeedVisitStateEntity(
	@PrimaryKey val companionId: Long,
	val nextAt: Long,
	val attemptDay: Long? = null,
	val attempts: Int = 0,
	val posts: Int = 0,
)
