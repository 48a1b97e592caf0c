package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun get(id: Long): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE id = :id")
    fun observe(id: Long): Flow<ConversationEntity?>

    @Query("SELECT * FROM conversations")
    suspend fun all(): List<ConversationEntity>

    /** Most recently updated first, each with its message count. */
    @Query("SELECT *, (SELECT COUNT(*) FROM messages WHERE messages.conversationId = conversations.id) AS messageCount FROM conversations WHERE companionId = :companionId ORDER BY updatedAt DESC, id DESC")
    fun observeFor(companionId: Long): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE companionId = :companionId ORDER BY updatedAt DESC, id DESC LIMIT 1")
    suspend fun latestFor(companionId: Long): ConversationEntity?

    @Query("SELECT id FROM conversations WHERE companionId = :companionId")
    suspend fun idsFor(companionId: Long): List<Long>

    @Insert
    suspend fun insert(conversation: ConversationEntity): Long

    @Query("UPDATE conversations SET updatedAt = :at WHERE id = :id")
    suspend fun touch(id: Long, at: Long)

    @Query("UPDATE conversations SET title = :title WHERE id = :id")
    suspend fun rename(id: Long, title: String)

    /** Messages were removed, so the recap that summarised them no longer holds. */
    @Query("UPDATE conversations SET recap = NULL, recapUntilAt = NULL, recapUntilId = NULL WHERE id = :id")
    suspend fun invalidateDeletedHistory(id: Long)

    @Query("SELECT EXISTS(SELECT 1 FROM conversations WHERE companionId = :companionId AND importSource = :source)")
    suspend fun hasImport(companionId: Long, source: String): Boolean

    @Query("SELECT importSource FROM conversations WHERE companionId = :companionId AND importSource IS NOT NULL")
    suspend fun importSources(companionId: Long): List<String>

    /** Its messages go with it (foreign key ON DELETE CASCADE). */
    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun delete(id: Long)
}
