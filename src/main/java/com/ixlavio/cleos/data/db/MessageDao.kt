package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert
    suspend fun insert(message: MessageEntity): Long

    /** Rows keep the ids they carry (0 gets a new one); a clashing id fails the insert. */
    @Insert
    suspend fun insertAll(messages: List<MessageEntity>)

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun get(id: Long): MessageEntity?

    @Query("SELECT * FROM messages")
    suspend fun all(): List<MessageEntity>

    /** The whole conversation, oldest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt, id")
    fun observe(conversationId: Long): Flow<List<MessageEntity>>

    /** The whole conversation, oldest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt, id")
    suspend fun forFavorite(conversationId: Long): List<MessageEntity>

    /** The newest limit rows of a conversation, newest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt DESC, id DESC LIMIT :limit")
    suspend fun newest(conversationId: Long, limit: Int): List<MessageEntity>

    /** The row (createdAt, id) and every later row of its conversation, oldest first. */
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND " +
            "(createdAt > :createdAt OR (createdAt = :createdAt AND id >= :id)) ORDER BY createdAt, id",
    )
    suspend fun tail(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity>

    /** Deletes the rows [tail] returns. */
    @Query(
        "DELETE FROM messages WHERE conversationId = :conversationId AND " +
            "(createdAt > :createdAt OR (createdAt = :createdAt AND id >= :id))",
    )
    suspend fun deleteTail(conversationId: Long, createdAt: Long, id: Long)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("UPDATE messages SET toolCalls = NULL WHERE id IN (:ids)")
    suspend fun clearToolCalls(ids: List<Long>)

    @Query("UPDATE messages SET content = :content WHERE id = :id")
    suspend fun setContent(id: Long, content: String)

    @Query("UPDATE messages SET toolCalls = :json WHERE id = :id")
    suspend fun setToolCalls(id: Long, json: String?)

    @Query("UPDATE messages SET reactions = :reactions WHERE id = :id")
    suspend fun setReactions(id: Long, reactions: String?)

    @Query("SELECT images FROM messages WHERE conversationId = :conversationId AND images IS NOT NULL")
    suspend fun imagesIn(conversationId: Long): List<String?>

    @Query("SELECT audio FROM messages WHERE conversationId = :conversationId AND audio IS NOT NULL")
    suspend fun audioIn(conversationId: Long): List<String?>

    /** What the user and the companion said lately in all its conversations, newest first. */
    @Query(
        "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :companionId AND m.role IN ('user','assistant') " +
            "ORDER BY m.createdAt DESC, m.id DESC LIMIT :limit",
    )
    suspend fun saidLately(companionId: Long, limit: Int): List<MessageEntity>

    /** The message, only when it is in one of the owner's conversations. */
    @Query(
        "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :owner AND m.id = :id",
    )
    suspend fun recallMessage(owner: Long, id: Long): MessageEntity?

    /** Up to 3 spoken rows just before (createdAt, id), nearest first. */
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND role IN ('user','assistant') AND " +
            "(createdAt < :createdAt OR (createdAt = :createdAt AND id < :id)) ORDER BY createdAt DESC, id DESC LIMIT 3",
    )
    suspend fun recallBefore(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity>

    /** Up to 3 spoken rows just after (createdAt, id), nearest first. */
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND role IN ('user','assistant') AND " +
            "(createdAt > :createdAt OR (createdAt = :createdAt AND id > :id)) ORDER BY createdAt, id LIMIT 3",
    )
    suspend fun recallAfter(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity>

    /**
     * Spoken rows of the owner's conversations whose content matches the LIKE pattern (escape
     * character '\'), in [from, to), of one speaker when speaker is not null; newest first.
     */
    @Query(
        "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :owner AND m.role IN ('user','assistant') " +
            "AND (:speaker IS NULL OR m.role = :speaker) AND m.content LIKE :pattern ESCAPE '\\' " +
            "AND m.createdAt >= :from AND m.createdAt < :to ORDER BY m.createdAt DESC, m.id DESC LIMIT :limit",
    )
    suspend fun recall(owner: Long, pattern: String, from: Long, to: Long, speaker: String?, limit: Int): List<MessageEntity>

    /** When the user and the companion first talked, over all its conversations; null before any message. */
    @Query(
        "SELECT MIN(m.createdAt) FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :companionId AND m.role IN ('user','assistant')",
    )
    fun observeFirstSaid(companionId: Long): Flow<Long?>

    /** How many lines the user and the companion have said, over all its conversations. */
    @Query(
        "SELECT COUNT(*) FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :companionId AND m.role IN ('user','assistant')",
    )
    fun observeSaid(companionId: Long): Flow<Int>

    /** The token usage stored on the companion's replies. */
    @Query(
        "SELECT m.createdAt, m.usage FROM messages m JOIN conversations c ON m.conversationId = c.id " +
            "WHERE c.companionId = :companionId AND m.usage IS NOT NULL ORDER BY m.createdAt",
    )
    fun observeUsage(companionId: Long): Flow<List<MessageUsageRow>>
}
