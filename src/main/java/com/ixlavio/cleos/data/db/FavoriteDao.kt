package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface FavoriteDao {
    /** Every favorite of one companion, removed ones included. */
    @Query("SELECT * FROM favorites WHERE companionId = :companionId ORDER BY createdAt DESC, id DESC")
    suspend fun forCompanion(companionId: Long): List<FavoriteEntity>

    @Query("SELECT * FROM favorites")
    suspend fun all(): List<FavoriteEntity>

    @Query("DELETE FROM favorites WHERE companionId = :companionId")
    suspend fun deleteFor(companionId: Long)
}
