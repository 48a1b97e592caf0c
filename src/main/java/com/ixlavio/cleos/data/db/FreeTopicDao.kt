/*
 * Declares Room operations on free_topics rows keyed by companionId, with no posts counter. `put`
 * upserts and `get` reads one row. `move` and `claim` update only while nextAt equals expected,
 * returning the changed-row count.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface FreeTopicDao {
	@Upsert
	suspend fun put(state: FreeTopicStateEntity)

	@Query("SELECT * FROM free_topics WHERE companionId = :id")
	suspend fun get(id: Long): FreeTopicStateEntity?

	@Query("UPDATE free_topics SET nextAt = :next WHERE companionId = :id AND nextAt = :expected")
	suspend fun move(id: Long, expected: Long, next: Long): Int

	/**
	 * Caps attempts at maximum per day, and a new day restarts the count at 1.
	 */
	@Query(
		"UPDATE free_topics SET nextAt = :next, attemptDay = :day, attempts = CASE WHEN attemptDay = :day THEN attempts + 1 ELSE 1 END WHERE companionId = :id AND nextAt = :expected AND (attemptDay IS NOT :day OR attempts < :maximum)",
	)
	suspend fun claim(id: Long, expected: Long, next: Long, day: Long, maximum: Int): Int
}
