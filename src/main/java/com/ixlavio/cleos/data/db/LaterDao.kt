package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Access to the "Later" notes. [dueFor] returns the notes for a companion that are due at `now`.
 */
@Dao
interface LaterDao {

    /**
     * An existing id overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: LaterEntity): Long

    @Query("SELECT * FROM later WHERE companionId = :companionId ORDER BY dueAt, id")
    fun observeFor(companionId: Long): Flow<List<LaterEntity>>

    @Query("SELECT * FROM later")
    suspend fun all(): List<LaterEntity>

    @Query("SELECT * FROM later WHERE id = :id")
    suspend fun get(id: Long): LaterEntity?

    @Query("SELECT * FROM later WHERE companionId = :companionId ORDER BY dueAt, id")
    suspend fun allFor(companionId: Long): List<LaterEntity>

    /**
     * A note is due only once revealAt plus its duration has passed, with minutes converted to
     * milliseconds; revealAt 1000 and 2 minutes means due from now = 121000. Cancelled or fired
     * notes never qualify.
     */
    @Query("SELECT * FROM later WHERE companionId = :companionId AND cancelled = 0 AND fired = 0 AND (revealAt + durationMinutes * 60000) <= :now ORDER BY revealAt ASC")
    suspend fun dueFor(companionId: Long, now: Long): List<LaterEntity>

    @Query("DELETE FROM later WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM later WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    @Query("DELETE FROM later")
    suspend fun clear()
}
