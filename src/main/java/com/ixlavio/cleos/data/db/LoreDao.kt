/*
 * Room access to lore entries, mostly scoped by companion id. Both reads sort by book, then
 * position, then id, so ties come back in a stable order. Single inserts replace an existing row,
 * while bulk inserts skip rows that conflict. deleteSelected runs its batched deletes inside one
 * transaction.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LoreDao {

    /**
     * Emits a fresh list each time the lore table changes.
     */
    @Query("SELECT * FROM lore WHERE companionId = :companionId ORDER BY book, position, id")
    fun observeFor(companionId: Long): Flow<List<LoreEntity>>

    /** One-shot fetch of a companion's entries. */
    @Query("SELECT * FROM lore WHERE companionId = :companionId ORDER BY book, position, id")
    suspend fun allFor(companionId: Long): List<LoreEntity>

    @Query("SELECT * FROM lore WHERE id = :id")
    suspend fun get(id: Long): LoreEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: LoreEntity): Long

    @Update
    suspend fun update(entry: LoreEntity)

    /**
     * IGNORE drops rows that conflict, such as an existing primary key, instead of failing the
     * whole list.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<LoreEntity>)

    @Query("DELETE FROM lore WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM lore WHERE companionId = :companionId")
    suspend fun deleteFor(companionId: Long)

    /**
     * Matches only rows that belong to companionId, even if other ids are passed, and returns how
     * many rows were removed.
     */
    @Query("DELETE FROM lore WHERE companionId = :companionId AND id IN (:ids)")
    suspend fun deleteBatch(companionId: Long, ids: List<Long>): Int

    /** Deletes the given ids in batches of 500 and returns the total number of rows removed. */
    @Transaction
    suspend fun deleteSelected(companionId: Long, ids: List<Long>): Int {
        var deleted = 0
        // distinct drops repeated ids, and chunking keeps each IN list at 500 or fewer; for
        // example, 1,200 ids run as batches of 500, 500 and 200.
        ids.distinct().chunked(500).forEach { batch ->
            deleted += deleteBatch(companionId, batch)
        }
        return deleted
    }

    /** All lore across companions. */
    @Query("SELECT * FROM lore")
    suspend fun all(): List<LoreEntity>

    /**
     * Removes the entries of every companion.
     */
    @Query("DELETE FROM lore")
    suspend fun clear()
}
