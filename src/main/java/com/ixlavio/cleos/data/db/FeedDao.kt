package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FeedDao {
    /** Newest post first. */
    @Query("SELECT * FROM feed_posts ORDER BY createdAt DESC, id DESC")
    fun observe(): Flow<List<FeedPostEntity>>

    @Query("SELECT * FROM feed_posts")
    suspend fun all(): List<FeedPostEntity>

    @Query("SELECT * FROM feed_posts WHERE id = :id")
    suspend fun get(id: Long): FeedPostEntity?

    @Insert
    suspend fun insert(post: FeedPostEntity): Long

    @Update
    suspend fun update(post: FeedPostEntity)

    @Query("DELETE FROM feed_posts WHERE id = :id")
    suspend fun delete(id: Long)
}
