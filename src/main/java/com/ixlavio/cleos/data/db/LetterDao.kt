package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LetterDao {
    @Insert
    suspend fun insert(letter: LetterEntity): Long

    @Insert
    suspend fun insertAll(items: List<LetterEntity>)

    @Update
    suspend fun update(letter: LetterEntity)

    @Query("DELETE FROM letters WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM letters WHERE id = :id")
    suspend fun get(id: Long): LetterEntity?

    /** Newest first. */
    @Query("SELECT * FROM letters WHERE companionId = :companionId ORDER BY createdAt DESC, id DESC")
    fun observeFor(companionId: Long): Flow<List<LetterEntity>>

    /** Same ordering, as a one-shot read. */
    @Query("SELECT * FROM letters WHERE companionId = :companionId ORDER BY createdAt DESC, id DESC")
    suspend fun allFor(companionId: Long): List<LetterEntity>

    @Query("SELECT * FROM letters")
    suspend fun all(): List<LetterEntity>

    /** One letter, live. */
    @Query("SELECT * FROM letters WHERE id = :id")
    fun observe(id: Long): Flow<LetterEntity?>

    /**
     * The newest instant letter by the user not yet sent; null when there is none.
     */
    @Query("SELECT * FROM letters WHERE companionId = :companionId AND sourceType = 'instant' AND author = 'me' AND deliverAt IS NULL ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun instantDraft(companionId: Long): LetterEntity?

    /** The companion's letters still on their way: unread and delivered after [now]. */
    @Query("SELECT * FROM letters WHERE author = 'ai' AND readAt IS NULL AND deliverAt > :now")
    suspend fun onTheirWay(now: Long): List<LetterEntity>

    /**
     * Stamps readAt on a companion's letter not read yet; an unknown id changes no row.
     */
    @Query("UPDATE letters SET readAt = :at WHERE id = :id AND author = 'ai' AND readAt IS NULL")
    suspend fun markRead(id: Long, at: Long)

    /** Severs [letterId]'s link from every message that references it. */
    @Query("UPDATE messages SET letterId = NULL, role = 'note', content = '信件已删除', note = '信件已删除' WHERE letterId = :letterId")
    suspend fun unlink(letterId: Long)

    /**
     * Returns the lowest-letterSeq non-draft page of the letter, and only when some message
     * replies to it; otherwise null.
     */
    @Transaction
    @Query("SELECT * FROM messages WHERE letterId = :letterId ORDER BY id LIMIT 1")
    suspend fun linkedMessage(letterId: Long): MessageEntity?

    @Query("SELECT * FROM letters l WHERE sourceType = 'retrospective' AND author = 'me' AND deliverAt IS NOT NULL AND NOT EXISTS (SELECT 1 FROM letters r WHERE r.replyTo = l.id AND r.sourceType = 'retrospective' AND r.author = 'ai') ORDER BY deliverAt")
    suspend fun unanswered(): List<LetterEntity>

    /** Breaks the link from [letterId] to its pages. */
    @Query("UPDATE messages SET letterId = NULL WHERE letterId = :letterId")
    suspend fun detachReplies(letterId: Long)

    /**
     * Touches only the letters table; messages pointing at these letters keep their ids.
     */
    @Query("DELETE FROM letters WHERE companionId = :companionId")
    suspend fun deleteFor(companionId: Long)

    @Query("DELETE FROM letters")
    suspend fun clear()
}
