package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

// move/claim/posted are compare-and-set updates on last_visit_ms; each returns the number of rows changed.
@Dao
interface FeedVisitDao {
    /**
     * Replaces any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(state: FeedVisitStateEntity)

    @Query("SELECT * FROM feed_visits WHERE companionId = :id")
    suspend fun get(id: Long): FeedVisitStateEntity?

    @Query("SELECT * FROM feed_visits")
    suspend fun all(): List<FeedVisitStateEntity>

    /**
     * Returns 0 when nextAt is no longer expected.
     */
    @Query("UPDATE feed_visits SET nextAt = :next WHERE companionId = :id AND nextAt = :expected")
    suspend fun move(id: Long, expected: Long, next: Long): Int

    /**
     * Claim succeeds only while nextAt is still expected and, on the same day, fewer than maximum
     * attempts were made; a new day restarts attempts and posts.
     */
    @Query(
        "UPDATE feed_visits SET nextAt = :next, attemptDay = :day, attempts = CASE WHEN attemptDay = :day THEN attempts + 1 ELSE 1 END, " +
          "posts = CASE WHEN attemptDay = :day THEN posts ELSE 0 END WHERE companionId = :id AND nextAt = :expected AND (attemptDay IS NOT :day OR attempts < :maximum)",
    )
    suspend fun claim(id: Long, expected: Long, next: Long, day: Long, maximum: Int): Int

    /**
     * Counts one post for the claimed day, at most once.
     */
    @Query("UPDATE feed_visits SET posts = posts + 1 WHERE companionId = :id AND nextAt = :expected AND attemptDay = :day AND posts < 1")
    suspend fun posted(id: Long, expected: Long, day: Long): Int
}
