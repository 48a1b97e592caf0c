package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A staged change to a companion's memory, keyed by the companion it belongs to.
 *
 * `beforeRows`/`afterRows` hold the memory lines (JSON string arrays) to remove and to add.
 */
@Serializable
@Entity(tableName = "memory_changes")
data class MemoryChangeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val action: String,
    val actor: String,
    val state: String,
    /** The cause of the change. */
    val reason: String = "",
    /** JSON array of the memory lines to remove. */
    val beforeRows: String = "[]",
    /** JSON array of the memory lines to add. */
    val afterRows: String = "[]",
    val createdAt: Long,
)
