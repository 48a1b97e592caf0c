package com.ixlavio.cleos.focus

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface FocusDao {
    /**
     * This assumes at most one active row; with more, which row is returned is unspecified.
     */
    @Query("SELECT * FROM focus WHERE active=1 LIMIT 1") suspend fun active(): FocusSession?
    @Query("SELECT * FROM focus WHERE active=1 LIMIT 1") fun observeActive(): Flow<FocusSession?>

    /**
     * Interrupted sessions come first, then newest end, using the planned end when ended_at is
     * null; at most 50 rows.
     */
    @Query(
        "SELECT * FROM focus WHERE active=0 ORDER BY " +
            "CASE status WHEN 'interrupted' THEN 0 ELSE 1 END, " +
            "COALESCE(ended_at,started_at+planned_ms) DESC LIMIT 50",
    )
    fun observeRecent(): Flow<List<FocusSession>>

    @Query("SELECT * FROM focus WHERE active=0 ORDER BY started_at") suspend fun all(): List<FocusSession>
    @Query("SELECT * FROM focus WHERE id=:id") suspend fun get(id: String): FocusSession?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(s: FocusSession)

    /**
     * A duplicate id fails the insert instead of replacing a row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertAll(rows: List<FocusSession>)

    /**
     * Compare-and-set: this returns 0 when the status has already moved away from expected.
     */
    @Query("UPDATE focus SET start_reply_status=:state, start_reply=:text WHERE id=:id AND start_reply_status=:expected")
    suspend fun startReply(id: String, expected: String, state: String, text: String?): Int

    @Query("UPDATE focus SET end_reply_status=:state, end_reply=:text WHERE id=:id AND end_reply_status=:expected")
    suspend fun endReply(id: String, expected: String, state: String, text: String?): Int

    /**
     * Unfinished or failed replies become skipped, the same mapping restored() applies.
     */
    @Query("UPDATE focus SET start_reply_status='skipped', start_reply=NULL WHERE start_reply_status IN ('pending','running','failed')")
    suspend fun recoverStartReplies()

    @Query("UPDATE focus SET end_reply_status='skipped', end_reply=NULL WHERE end_reply_status IN ('pending','running','failed')")
    suspend fun recoverEndReplies()

    @Query("DELETE FROM focus") suspend fun clear()
    /**
     * The active session is kept.
     */
    @Query("DELETE FROM focus WHERE active=0") suspend fun clearHistory()
}
