package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A single item on the todo list: a title, an optional note, done or not,
 * and maybe a due day.
 */
@Serializable
@Entity(
    tableName = "todos",
    indices = [Index("done")],
)
/**
 * An id of 0 lets Room assign a fresh id on insert; the index on done backs lookups that filter by
 * completion.
 */
data class TodoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val note: String = "",
    val done: Boolean = false,
    /** The day it's due; null = no date. */
    val dueDay: Long? = null,
    val createdAt: Long,
    /** Set when completed. */
    val doneAt: Long? = null,
)
