/*
 * Declares the Room queries over the letter_dispatches table. A row is looked up by its origin
 * text and grouped by companionId, which forOwner matches against its owner argument; clear
 * removes every row at once.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LetterDispatchDao {
    @Insert
    suspend fun insert(item: LetterDispatchEntity)

    @Insert
    suspend fun insertAll(items: List<LetterDispatchEntity>)

    @Query("SELECT * FROM letter_dispatches WHERE origin = :origin")
    suspend fun get(origin: String): LetterDispatchEntity?

    @Query("SELECT * FROM letter_dispatches WHERE companionId = :owner")
    suspend fun forOwner(owner: Long): List<LetterDispatchEntity>

    @Query("SELECT * FROM letter_dispatches")
    suspend fun all(): List<LetterDispatchEntity>

    @Query("DELETE FROM letter_dispatches")
    suspend fun clear()
}
