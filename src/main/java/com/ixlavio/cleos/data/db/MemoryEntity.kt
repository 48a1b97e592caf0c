package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** One remembered fact of a companion. */
@Serializable
@Entity(tableName = "memories", indices = [Index("companionId")])
data class MemoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val kind: String,
    val name: String,
    val summary: String,
    val details: String,
    val pinned: Boolean,
    val source: String,
    val createdAt: Long,
    val updatedAt: Long,
    val temporalState: String = "current",
    val validFromDay: Long? = null,
    val validUntilDay: Long? = null,
    val provenance: String = "[]",
)
