package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** One saved favorite: message parts of a conversation. */
@Serializable
@Entity(tableName = "favorites", indices = [Index("companionId")])
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val conversationId: Long,
    val sourceKey: String,
    val parts: String,
    val createdAt: Long,
    val note: String = "",
    val removedAt: Long? = null,
)
