package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StickerDao {
    /** Newest sticker first. */
    @Query("SELECT * FROM stickers ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<StickerEntity>>

    @Query("SELECT * FROM stickers")
    suspend fun all(): List<StickerEntity>

    @Query("SELECT * FROM stickers WHERE id = :id")
    suspend fun get(id: Long): StickerEntity?

    @Insert
    suspend fun insert(sticker: StickerEntity): Long

    @Update
    suspend fun update(sticker: StickerEntity)

    @Query("DELETE FROM stickers WHERE id = :id")
    suspend fun delete(id: Long)
}
