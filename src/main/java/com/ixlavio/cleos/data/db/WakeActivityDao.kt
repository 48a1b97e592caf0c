package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WakeActivityDao {

    @Insert
    suspend fun insert(activity: WakeActivityEntity): Long

    /** Counts one more model request while the activity is unfinished. */
    @Query("UPDATE wake_activities SET requests = requests + 1, phase = '正在请求模型' WHERE id = :id AND finishedAt IS NULL")
    suspend fun request(id: Long)

    @Query("UPDATE wake_activities SET phase = :phase WHERE id = :id AND finishedAt IS NULL")
    suspend fun phase(id: Long, phase: String)

    @Query("UPDATE wake_activities SET toolCalls = toolCalls + :count, toolSummary = :summary, phase = '正在使用工具' WHERE id = :id AND finishedAt IS NULL")
    suspend fun tools(id: Long, count: Int, summary: String)

    @Query("UPDATE wake_activities SET status = :status, detail = :detail, sent = :sent, finishedAt = :at WHERE id = :id AND finishedAt IS NULL")
    /**
     * Returns the rows changed, so 0 means no unfinished row had this id.
     */
    suspend fun finish(id: Long, status: String, detail: String, sent: Int, at: Long): Int

    /** Everything still 'running'/'queued'. */
    @Query("SELECT * FROM wake_activities WHERE finishedAt IS NULL")
    suspend fun unfinished(): List<WakeActivityEntity>

    @Query("SELECT * FROM wake_activities WHERE id = :id")
    suspend fun get(id: Long): WakeActivityEntity?

    @Query("SELECT * FROM wake_activities WHERE companionId = :id ORDER BY startedAt DESC, id DESC LIMIT 30")
    fun observe(id: Long): Flow<List<WakeActivityEntity>>

    /** Deletes all but the newest [keep] rows, never the row [id]. */
    @Query("DELETE FROM wake_activities WHERE companionId = :id AND finishedAt IS NOT NULL AND id NOT IN (SELECT id FROM wake_activities WHERE companionId = :id ORDER BY startedAt DESC, id DESC LIMIT :keep)")
    /**
     * In SQLite, LIMIT -1 means no limit, so the subquery yields every row after the newest keep.
     * With 10 rows and keep 3, the 7 oldest go, except row id.
     */
    suspend fun prune(id: Long, keep: Int)
}
