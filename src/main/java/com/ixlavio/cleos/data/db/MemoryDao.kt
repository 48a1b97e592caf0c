package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    @Insert
    suspend fun insert(memory: MemoryEntity): Long

    @Insert
    suspend fun insertAll(items: List<MemoryEntity>)

    @Update
    suspend fun update(memory: MemoryEntity)

    @Query("SELECT * FROM memories WHERE companionId = :companionId AND id IN (:ids) ORDER BY createdAt, id")
    suspend fun selectedFor(companionId: Long, ids: List<Long>): List<MemoryEntity>

    @Query("SELECT * FROM memories WHERE companionId = :companionId ORDER BY createdAt, id")
    fun observeFor(companionId: Long): Flow<List<MemoryEntity>>

    @Query("SELECT * FROM memories WHERE companionId = :companionId ORDER BY createdAt, id")
    suspend fun allFor(companionId: Long): List<MemoryEntity>

    @Query("SELECT * FROM memories WHERE id = :id")
    fun observe(id: Long): Flow<MemoryEntity?>

    @Query("SELECT * FROM memories WHERE id = :id")
    suspend fun get(id: Long): MemoryEntity?

    /** The memory, only when it belongs to that companion. */
    @Query("SELECT * FROM memories WHERE companionId = :companionId AND id = :id")
    suspend fun get(companionId: Long, id: Long): MemoryEntity?

    @Query("SELECT * FROM memories")
    suspend fun all(): List<MemoryEntity>

    @Query("DELETE FROM memories WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM memories WHERE companionId = :companionId")
    suspend fun deleteFor(companionId: Long)

    @Query("DELETE FROM memories")
    suspend fun clear()
}
