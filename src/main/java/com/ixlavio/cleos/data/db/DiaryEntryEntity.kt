package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** One diary entry, written by the user ('me') or by a companion. */
@Serializable
@Entity(tableName = "diary_entries", indices = [Index("day")])
data class DiaryEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val day: Long,
    val title: String,
    val blocks: String,
    val createdAt: Long,
    val updatedAt: Long,
    val author: String = "me",
    val secret: Boolean = false,
    val companionId: Long? = null,
    val publicHint: String = "",
    val secretShared: Boolean = false,
    val sharedExcerpt: String = "",
) {
    /** A companion's secret entry the user may not read yet. */
    val lockedForUser: Boolean get() = author == "ai" && secret && !secretShared
}
