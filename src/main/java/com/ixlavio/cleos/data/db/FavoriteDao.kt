package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    /** Every favorite of one companion, removed ones included. */
    @Query("SELECT * FROM favorites WHERE companionId = :companionId ORDER BY createdAt DESC, id DESC")
    suspend fun forCompanion(companionId: Long): List<FavoriteEntity>

    @Query("SELECT * FROM favorites")
    suspend fun all(): List<FavoriteEntity>

    @Query("DELETE FROM favorites WHERE companionId = :companionId")
    suspend fun deleteFor(companionId: Long)

    @Insert
    suspend fun insert(favorite: FavoriteEntity): Long

    /** The favorites not removed, newest first. */
    @Query("SELECT * FROM favorites WHERE removedAt IS NULL ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE id = :id")
    fun observe(id: Long): Flow<FavoriteEntity?>

    /** The favorite not removed that holds exactly these messages. */
    @Query("SELECT * FROM favorites WHERE sourceKey = :sourceKey AND removedAt IS NULL LIMIT 1")
    suspend fun bySource(sourceKey: String): FavoriteEntity?

    @Query("UPDATE favorites SET note = :note WHERE id = :id")
    suspend fun note(id: Long, note: String)
}
