package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface IncomingCallDao {

    @Query("SELECT * FROM incoming_calls WHERE id = :id")
    suspend fun get(id: String): IncomingCallEntity?

    /** Idempotent intake: a redelivered copy is ignored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: IncomingCallEntity)

    /**
     * expected → `status`. The `status = :expected` predicate is the
     * whole guarantee: exactly one transition wins and every other
     * path sees 0 and does nothing.
     */
    @Query("UPDATE incoming_calls SET status = :status "
            + "WHERE id = :id AND status = :expected")
    /**
     * Returns 0 also when no row has this id, so a missing call reads the same as a lost race.
     */
    suspend fun transition(id: String, expected: String, status: String): Int

    /** → answered, keyed by call record; only connecting rows move. */
    @Query("UPDATE incoming_calls SET status = 'answered' WHERE recordId = :record AND status = 'connecting'")
    /**
     * Returns nothing, so callers cannot tell whether any row moved; rows already past pending
     * keep their status.
     */
    suspend fun answered(record: Long)

    /** Counts ringing or connecting rows under the same record that are unexpired at [now]. */
    @Query("SELECT COUNT(*) FROM incoming_calls WHERE recordId = :record AND status IN ('ringing','connecting') AND expiresAt > :now")
    suspend fun pendingRecord(record: Long, now: Long): Int

    /** Calls that are open right now — pending or answered, oldest
     *  first. */
    @Query("SELECT * FROM incoming_calls "
            + "WHERE status IN ('pending','answered') ORDER BY id")
    fun observeOpen(): Flow<List<IncomingCallEntity>>

    /** Same, one-shot. */
    @Query("SELECT * FROM incoming_calls "
            + "WHERE status IN ('pending','answered') ORDER BY id")
    suspend fun open(): List<IncomingCallEntity>

    /** Pending invites for one agent, newest first. Recency is judged
     *  by the invite age [since], not by `ta`. */
    @Query("SELECT * FROM incoming_calls WHERE companionId = :ta AND createdAt >= :since ORDER BY createdAt DESC")
    /**
     * Invites created exactly at since are included.
     */
    suspend fun recent(ta: Long, since: Long): List<IncomingCallEntity>

    /**
     * Deletes by age alone, so still-pending rows older than before go too; a row created exactly
     * at before stays.
     */
    @Query("DELETE FROM incoming_calls WHERE createdAt < :before")
    suspend fun prune(before: Long)

    /**
     * Pending rows, and any status not listed, survive.
     */
    @Query("DELETE FROM incoming_calls WHERE status IN "
            + "('declined','answered','missed','dead')")
    suspend fun clear()
}
