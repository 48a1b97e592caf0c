/*
 * Room access for serials and their ordered chapters. Serial queries filter by companionId, while
 * chapter queries reach the owner by joining through the parent serial. The Flow methods emit
 * again whenever their tables change. Calling clearChapters and then insertChapters rewrites a
 * serial's chapter order.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorldSerialDao {
    /**
     * Oldest serial comes first.
     */
    @Query("SELECT * FROM world_serials WHERE companionId = :owner ORDER BY createdAt")
    fun observe(owner: Long): Flow<List<WorldSerialEntity>>

    // Chapters carry no owner column; the owner comes from the parent serial.
    @Query(
        "SELECT c.* FROM world_serial_chapters c JOIN world_serials s ON c.serialId = s.id " +
            "WHERE s.companionId = :owner ORDER BY c.serialId, c.position"
    )
    fun observeChapters(owner: Long): Flow<List<WorldSerialChapterEntity>>

    /**
     * Positions come back ascending, using the (serialId, position) index.
     */
    @Query("SELECT * FROM world_serial_chapters WHERE serialId = :id ORDER BY position")
    suspend fun chapters(id: Long): List<WorldSerialChapterEntity>

    /**
     * Returns every companion's serials, unscoped, grouped by owner.
     */
    @Query("SELECT * FROM world_serials ORDER BY companionId, createdAt")
    suspend fun all(): List<WorldSerialEntity>

    @Query("SELECT * FROM world_serial_chapters")
    suspend fun allChapters(): List<WorldSerialChapterEntity>

    /**
     * Returns the generated id, because id defaults to 0.
     */
    @Insert
    suspend fun add(row: WorldSerialEntity): Long

    @Update
    suspend fun update(row: WorldSerialEntity)

    /**
     * Null when no serial has this id; no owner check here.
     */
    @Query("SELECT * FROM world_serials WHERE id = :id")
    suspend fun get(id: Long): WorldSerialEntity?

    @Query("DELETE FROM world_serials WHERE id = :id AND companionId = :owner")
    suspend fun delete(id: Long, owner: Long)

    /**
     * Removes every chapter link for the serial but leaves the writings untouched.
     */
    @Query("DELETE FROM world_serial_chapters WHERE serialId = :id")
    suspend fun clearChapters(id: Long)

    /**
     * A writing already in another serial is replaced, which moves it here instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChapters(rows: List<WorldSerialChapterEntity>)

    /**
     * Null means the writing belongs to no serial.
     */
    @Query("SELECT * FROM world_serial_chapters WHERE writingId = :id")
    suspend fun membership(id: Long): WorldSerialChapterEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<WorldSerialEntity>)

    /**
     * The cascade also deletes chapter rows that reference these serials.
     */
    @Query("DELETE FROM world_serials")
    suspend fun clear()

    @Query("DELETE FROM world_serial_chapters")
    suspend fun clearAllChapters()
}
