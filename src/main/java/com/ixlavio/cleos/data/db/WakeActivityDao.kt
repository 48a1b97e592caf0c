package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WakeActivityDao {

    @Insert
    suspend fun insert(activity: WakeActivityEntity): Long

    /** Marks the activity as running. */
    @Query("UPDATE wake_activity SET status = 'running' WHERE id = :id")
    suspend fun request(id: Long)

    @Query("UPDATE wake_activity SET phase = :phase WHERE id = :id")
    suspend fun phase(id: Long, phase: String)

    @Query("UPDATE wake_activity SET lastToolCount = :count, lastToolSummary = :summary WHERE id = :id")
    suspend fun tools(id: Long, count: Int, summary: String)

    @Query(
        "UPDATE wake_activity SET status = :status, phase = NULL, result = :detail, " +
            "toolsUsed = :sent, finishedAt = :at WHERE id = :id",
    )
    /**
     * Returns the rows changed, so 0 means no row had this id. Phase is cleared so a finished row
     * shows no step.
     */
    suspend fun finish(id: Long, status: String, detail: String, sent: Int, at: Long): Int

    /** Everything still 'running'/'queued'. */
    @Query("SELECT * FROM wake_activity WHERE status IN ('running', 'queued')")
    suspend fun unfinished(): List<WakeActivityEntity>

    @Query("SELECT * FROM wake_activity WHERE id = :id")
    suspend fun get(id: Long): WakeActivityEntity?

    @Query("SELECT * FROM wake_activity WHERE id = :id")
    fun observe(id: Long): Flow<List<WakeActivityEntity>>

    /** Deletes all but the newest [keep] rows, never the row [id]. */
    @Query(
        "DELETE FROM wake_activity WHERE id != :id AND id IN " +
            "(SELECT id FROM wake_activity ORDER BY startedAt DESC LIMIT -1 OFFSET :keep)",
    )
    /**
     * In SQLite, LIMIT -1 means no limit, so the subquery yields every row after the newest keep.
     * With 10 rows and keep 3, the 7 oldest go, except row id.
     */
    suspend fun prune(id: Long, keep: Int)
}
