/*
 * Room access to the focus_sessions table: lookups and flows of the active, recent or full session
 * list, upserts, bulk restore inserts and deletes. Reply columns change only through guarded
 * compare-and-set updates and a recovery sweep.
 */
package com.ixlavio.cleos.focus

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao interface FocusDao {
    /**
     * LIMIT 1 returns a single row even if several rows are running or paused.
     */
    @Query("SELECT * FROM focus_sessions WHERE status IN ('running','paused') LIMIT 1") suspend fun active(): FocusSession?
    @Query("SELECT * FROM focus_sessions WHERE status IN ('running','paused') LIMIT 1") fun observeActive(): Flow<FocusSession?>

    /**
     * The newest 100 sessions first, the active one included.
     */
    @Query("SELECT * FROM focus_sessions ORDER BY rowid DESC LIMIT 100")
    fun observeRecent(): Flow<List<FocusSession>>

    /**
     * Returns every row in rowid order, oldest first.
     */
    @Query("SELECT * FROM focus_sessions ORDER BY rowid") suspend fun all(): List<FocusSession>
    @Query("SELECT * FROM focus_sessions WHERE id = :id") suspend fun get(id: String): FocusSession?
    @Upsert suspend fun save(s: FocusSession)

    /**
     * ABORT makes the whole call throw when any row's id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertAll(rows: List<FocusSession>)

    /**
     * Updates only while the stored status still equals expected and returns the row count, e.g.
     * pending→running gives 1 once and 0 for a second racing caller.
     */
    @Query("UPDATE focus_sessions SET startReplyStatus=:state, startReply=:text WHERE id=:id AND startReplyStatus=:expected")
    suspend fun startReply(id: String, expected: String, state: String, text: String?): Int

    @Query("UPDATE focus_sessions SET endReplyStatus=:state, endReply=:text WHERE id=:id AND endReplyStatus=:expected")
    suspend fun endReply(id: String, expected: String, state: String, text: String?): Int

    /**
     * A reply still running (cut off, e.g. by a restart) becomes failed.
     */
    @Query("UPDATE focus_sessions SET startReplyStatus='failed' WHERE startReplyStatus='running'")
    suspend fun recoverStartReplies()

    @Query("UPDATE focus_sessions SET endReplyStatus='failed' WHERE endReplyStatus='running'")
    suspend fun recoverEndReplies()

    @Query("DELETE FROM focus_sessions") suspend fun clear()
    /**
     * Keeps running and paused rows, so the active session survives.
     */
    @Query("DELETE FROM focus_sessions WHERE status NOT IN ('running','paused')") suspend fun clearHistory()
}
