/*
 * Reads and writes a companion's album looks, photos and schedule, each in its own table. Reads
 * for one companion return the newest first. The full-table reads return the oldest first, and the
 * clear and restore methods act on all companions at once.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorldAlbumDao {
    /**
     * Returns the generated row id.
     */
    @Insert
    suspend fun add(look: WorldAlbumLookEntity): Long

    @Insert
    suspend fun add(photo: WorldAlbumPhotoEntity): Long

    /**
     * ta is matched against companionId. When createdAt is equal, the higher id comes first.
     */
    @Query("SELECT * FROM world_album_looks WHERE companionId = :ta ORDER BY createdAt DESC, id DESC")
    suspend fun looks(ta: Long): List<WorldAlbumLookEntity>

    @Query("SELECT * FROM world_album_photos WHERE companionId = :ta ORDER BY createdAt DESC, id DESC")
    suspend fun photos(ta: Long): List<WorldAlbumPhotoEntity>

    /**
     * Unlike the reads for one companion, this covers every companion and returns the oldest
     * first.
     */
    @Query("SELECT * FROM world_album_looks ORDER BY createdAt ASC, id ASC")
    suspend fun allLooks(): List<WorldAlbumLookEntity>

    @Query("SELECT * FROM world_album_photos ORDER BY createdAt ASC, id ASC")
    suspend fun allPhotos(): List<WorldAlbumPhotoEntity>

    /**
     * Emits again whenever the looks table changes.
     */
    @Query("SELECT * FROM world_album_looks WHERE companionId = :ta ORDER BY createdAt DESC, id DESC")
    fun observeLooks(ta: Long): Flow<List<WorldAlbumLookEntity>>

    @Query("SELECT * FROM world_album_photos WHERE companionId = :ta ORDER BY createdAt DESC, id DESC")
    fun observePhotos(ta: Long): Flow<List<WorldAlbumPhotoEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM world_album_looks WHERE id = :id")
    suspend fun look(id: Long): WorldAlbumLookEntity?

    @Query("SELECT * FROM world_album_photos WHERE id = :id")
    suspend fun photo(id: Long): WorldAlbumPhotoEntity?

    @Update
    suspend fun update(photo: WorldAlbumPhotoEntity)

    /**
     * Both id and companion must match, so an id that belongs to another companion deletes
     * nothing.
     */
    @Query("DELETE FROM world_album_looks WHERE id = :id AND companionId = :ta")
    suspend fun deleteLook(id: Long, ta: Long)

    @Query("DELETE FROM world_album_photos WHERE id = :id AND companionId = :ta")
    suspend fun deletePhoto(id: Long, ta: Long)

    /**
     * Removes the looks of all companions.
     */
    @Query("DELETE FROM world_album_looks")
    suspend fun clearLooks()

    @Query("DELETE FROM world_album_photos")
    suspend fun clearPhotos()

    /**
     * Emits null while the companion has no schedule.
     */
    @Query("SELECT * FROM world_album_schedules WHERE companionId = :ta")
    fun observeSchedule(ta: Long): Flow<WorldAlbumScheduleEntity?>

    @Query("SELECT * FROM world_album_schedules WHERE companionId = :ta")
    suspend fun schedule(ta: Long): WorldAlbumScheduleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(schedule: WorldAlbumScheduleEntity)

    /**
     * Does nothing if the companion has no schedule.
     */
    @Query("DELETE FROM world_album_schedules WHERE companionId = :ta")
    suspend fun deleteSchedule(ta: Long)

    /**
     * Returns the schedules of every companion, in no set order.
     */
    @Query("SELECT * FROM world_album_schedules")
    suspend fun schedules(): List<WorldAlbumScheduleEntity>

    @Query("DELETE FROM world_album_schedules")
    suspend fun clearSchedules()

    /**
     * The default ABORT strategy applies, so restoring rows whose ids already exist fails unless
     * the table was cleared first.
     */
    @Insert
    suspend fun restoreLooks(items: List<WorldAlbumLookEntity>)

    /**
     * Follows the same ABORT rule as restoreLooks.
     */
    @Insert
    suspend fun restorePhotos(items: List<WorldAlbumPhotoEntity>)
}
