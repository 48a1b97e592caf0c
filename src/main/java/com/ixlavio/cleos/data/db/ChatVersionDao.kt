package com.ixlavio.cleos.data.db

import kotlinx.coroutines.flow.Flow

/** Chat message version history. */
interface ChatVersionDao {
    /**
     * Flow form of forConversation. Unlike the one-shot list, a Flow can emit more than one list
     * over time.
     */
    fun observe(conversation: Long): Flow<List<ChatVersionEntity>>

    suspend fun forConversation(conversation: Long): List<ChatVersionEntity>

    /** Every history row across all conversations. */
    suspend fun allVersions(): List<ChatVersionEntity>

    /**
     * The result is nullable, so callers must handle an id that has no row.
     */
    suspend fun version(id: Long): ChatVersionEntity?

    suspend fun messages(root: Long): List<ChatVersionMessageEntity>

    /** Archived message rows for one conversation. */
    suspend fun archivedIn(conversation: Long): List<ChatVersionMessageEntity>

    /** Every archived message row across all conversations. */
    suspend fun allMessages(): List<ChatVersionMessageEntity>

    suspend fun addVersions(versions: List<ChatVersionEntity>)

    suspend fun archive(rows: List<ChatVersionMessageEntity>)

    suspend fun addVersion(version: ChatVersionEntity)

    suspend fun deleteGroup(group: Long)

    suspend fun unarchive(root: Long)
}
