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

    @Query("SELECT * FROM feed_visit_state WHERE id = :id")
    suspend fun get(id: Long): FeedVisitStateEntity?

    @Query("SELECT * FROM feed_visit_state")
    suspend fun all(): List<FeedVisitStateEntity>

    /**
     * Returns 0 once any activity day is recorded.
     */
    @Query("UPDATE feed_visit_state SET last_visit_ms = :next WHERE id = :id AND last_visit_ms = :expected AND last_activity_day = 0")
    suspend fun move(id: Long, expected: Long, next: Long): Int

    /**
     * Claim succeeds only if feed.auto_enable is 'true' (a missing row counts as false) and fewer
     * than maximum group_chat posts exist since that day's midnight UTC; day 2 means createdAt >=
     * 172800000.
     */
    @Query(
        "UPDATE feed_visit_state SET last_visit_ms = :next, last_activity_day = :day " +
          "WHERE id = :id AND last_visit_ms = :expected AND last_activity_day < :day AND COALESCE((SELECT value FROM feed_config WHERE key = 'feed.auto_enable'), 'false') = 'true' AND (SELECT COUNT(*) FROM feed_posts WHERE kind = 'group_chat' AND createdAt >= (CAST(:day AS INTEGER) * 86400000)) < :maximum",
    )
    suspend fun claim(id: Long, expected: Long, next: Long, day: Long, maximum: Int): Int

    /**
     * Records the day only once, while no activity day is set.
     */
    @Query("UPDATE feed_visit_state SET last_activity_day = :day WHERE id = :id AND last_activity_day = 0 AND last_visit_ms = :expected")
    suspend fun posted(id: Long, expected: Long, day: Long): Int
}
