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
     * A note is due from dueAt until just before expiresAt; with now = 100, dueAt 100 and expiresAt
     * 101 qualifies, expiresAt 100 does not.
     */
    @Query("SELECT * FROM later WHERE companionId = :companionId AND dueAt <= :now AND expiresAt > :now ORDER BY dueAt, id")
    suspend fun dueFor(companionId: Long, now: Long): List<LaterEntity>

    @Query("DELETE FROM later WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM later WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    @Query("DELETE FROM later")
    suspend fun clear()
}
