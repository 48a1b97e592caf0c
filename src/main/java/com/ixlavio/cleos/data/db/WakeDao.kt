/*
 * Gives access to wake records for one companion: rows are added, the newest row is streamed, sent
 * rows after a time are counted, and old rows are trimmed. The newest-first queries sort by at,
 * then by id, both descending, so rows with the same timestamp put the higher id first.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WakeDao {
    /**
     * Returns the row id. The insert binds nullif(?, 0), so an id of 0 lets SQLite assign the key,
     * and a conflict aborts the insert.
     */
    @Insert
    suspend fun insert(wake: WakeEntity): Long

    /**
     * Emits null while the companion has no wakes. It runs again whenever the wakes table changes.
     */
    @Query("SELECT * FROM wakes WHERE companionId = :companionId ORDER BY at DESC, id DESC LIMIT 1")
    fun observeLatest(companionId: Long): Flow<WakeEntity?>

    /** 已发送条数——只数 outcome 为 sent 的记录。 */
    @Query("SELECT COUNT(*) FROM wakes WHERE companionId = :companionId AND outcome = 'sent' AND at > :since")
    suspend fun sentSince(companionId: Long, since: Long): Int

    /** 只留最近 keep 条；另外始终保留最近两条已发送的记录。 */
    @Query(
        """
        DELETE FROM wakes
        WHERE companionId = :companionId
          AND id NOT IN (
            SELECT id FROM wakes
            WHERE companionId = :companionId
            ORDER BY at DESC, id DESC
            LIMIT :keep
          )
          AND id NOT IN (
            SELECT id FROM wakes
            WHERE companionId = :companionId AND outcome = 'sent'
            ORDER BY at DESC, id DESC
            LIMIT 2
          )
        """,
    )
    /**
     * A row is kept if it is among the newest keep rows or among the two newest sent rows. For
     * example, with keep = 3 and sent rows in positions 5 and 7, rows 1–3, 5 and 7 stay, so at
     * most keep + 2 rows remain.
     */
    suspend fun prune(companionId: Long, keep: Int)

    /**
     * Deletes the wakes of every companion, not just one.
     */
    @Query("DELETE FROM wakes")
    suspend fun clear()
}
