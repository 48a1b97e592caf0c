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
    @Query("SELECT * FROM letters WHERE companionId = :companionId ORDER BY sentAt DESC, id DESC")
    fun observeFor(companionId: Long): Flow<List<LetterEntity>>

    /** Same ordering, as a one-shot read. */
    @Query("SELECT * FROM letters WHERE companionId = :companionId ORDER BY sentAt DESC, id DESC")
    suspend fun allFor(companionId: Long): List<LetterEntity>

    @Query("SELECT * FROM letters")
    suspend fun all(): List<LetterEntity>

    /** One letter, live. */
    @Query("SELECT * FROM letters WHERE id = :id")
    fun observe(id: Long): Flow<LetterEntity?>

    /**
     * Returns null when none of this companion's letters has status THEIR_WAY.
     */
    @Query("SELECT * FROM letters WHERE companionId = :companionId AND status = 'THEIR_WAY' LIMIT 1")
    suspend fun instantDraft(companionId: Long): LetterEntity?

    /** Due to arrive ([arriveAt][LetterEntity.arriveAt] at or before [now]) but not yet stamped. */
    @Query("SELECT * FROM letters WHERE status = 'THEIR_WAY' AND arriveAt <= :now")
    suspend fun onTheirWay(now: Long): List<LetterEntity>

    /**
     * Sets status and readAt whatever the current status is; an unknown id changes no row.
     */
    @Query("UPDATE letters SET status = 'READ', readAt = :at WHERE id = :id")
    suspend fun markRead(id: Long, at: Long)

    /** Severs [letterId]'s link from every message that references it. */
    @Query("UPDATE messages SET replyingToLetterId = NULL WHERE replyingToLetterId = :letterId")
    suspend fun unlink(letterId: Long)

    /**
     * Returns the lowest-letterSeq non-draft page of the letter, and only when some message
     * replies to it; otherwise null.
     */
    @Transaction
    @Query("SELECT pages.* FROM messages pages JOIN messages replies ON replies.replyingToLetterId = pages.letterId WHERE pages.letterId = :letterId AND pages.isDraft IS NULL ORDER BY pages.letterSeq")
    suspend fun linkedMessage(letterId: Long): MessageEntity?

    @Query("SELECT * FROM letters WHERE status = 'READ' AND replyText IS NULL")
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
