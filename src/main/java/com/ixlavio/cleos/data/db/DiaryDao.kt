package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiaryDao {
    /** Newest day first; within a day the newest entry first. */
    @Query("SELECT * FROM diary_entries ORDER BY day DESC, createdAt DESC, id DESC")
    fun observeAll(): Flow<List<DiaryEntryEntity>>

    @Query("SELECT * FROM diary_entries")
    suspend fun all(): List<DiaryEntryEntity>

    @Query("SELECT * FROM diary_entries WHERE id = :id")
    suspend fun get(id: Long): DiaryEntryEntity?

    /**
     * The companion's own entries (author 'ai'), plus the entries not written by a companion when
     * allowUserDiary is true; newest first, at most limit rows.
     */
    @Query(
        "SELECT * FROM diary_entries WHERE (author = 'ai' AND companionId = :companionId) " +
            "OR (:allowUserDiary = 1 AND author <> 'ai') ORDER BY day DESC, createdAt DESC, id DESC LIMIT :limit",
    )
    suspend fun recent(allowUserDiary: Boolean, companionId: Long, limit: Int): List<DiaryEntryEntity>

    /** Removes the entries the companion wrote; the user's own entries stay. */
    @Query("DELETE FROM diary_entries WHERE author = 'ai' AND companionId = :companionId")
    suspend fun deleteWrittenBy(companionId: Long)

    /** Writes a new entry (id 0) or replaces the one with the same id; returns the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entry: DiaryEntryEntity): Long

    @Query("DELETE FROM diary_entries WHERE id = :id")
    suspend fun delete(id: Long)
}
