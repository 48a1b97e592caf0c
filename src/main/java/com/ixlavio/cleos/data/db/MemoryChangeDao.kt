/*
 * Room access for staged memory changes and for the fact hashes blocked per companion, both held
 * in this one interface. Most change queries are filtered by owner companion id, while clear, all,
 * allBlocks and clearBlocks span every companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryChangeDao {
    /** Newest first. */
    @Query("SELECT * FROM memory_changes WHERE companionId=:owner ORDER BY id DESC")
    fun observe(owner: Long): Flow<List<MemoryChangeEntity>>

    @Query("SELECT * FROM memory_changes WHERE companionId=:owner ORDER BY id DESC")
    suspend fun forOwner(owner: Long): List<MemoryChangeEntity>

    /**
     * Returns null when the id exists but belongs to another companion.
     */
    @Query("SELECT * FROM memory_changes WHERE id=:id AND companionId=:owner")
    suspend fun get(owner: Long, id: Long): MemoryChangeEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(row: MemoryChangeEntity): Long

    @Update
    suspend fun update(row: MemoryChangeEntity)

    /**
     * Only rows of this owner are deleted, so ids that belong to other companions are left in
     * place.
     */
    @Query("DELETE FROM memory_changes WHERE companionId=:owner AND id IN (:ids)")
    suspend fun remove(owner: Long, ids: List<Long>)

    @Query("DELETE FROM memory_changes")
    suspend fun clear()

    // Every owner at once.
    @Query("SELECT * FROM memory_changes")
    suspend fun all(): List<MemoryChangeEntity>

    @Query("SELECT * FROM memory_blocks WHERE companionId=:owner")
    suspend fun blocks(owner: Long): List<MemoryBlockEntity>

    @Query("SELECT * FROM memory_blocks")
    suspend fun allBlocks(): List<MemoryBlockEntity>

    /**
     * A repeated (companionId, factHash) pair is skipped, so the first createdAt is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun block(rows: List<MemoryBlockEntity>)

    @Query("DELETE FROM memory_blocks WHERE companionId=:owner AND factHash IN (:hashes)")
    suspend fun unblock(owner: Long, hashes: List<String>)

    /**
     * A row whose id already exists is replaced, so restored rows keep their ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restore(rows: List<MemoryChangeEntity>)

    @Query("DELETE FROM memory_blocks")
    suspend fun clearBlocks()
}
