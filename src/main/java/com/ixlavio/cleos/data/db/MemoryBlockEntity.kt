package com.ixlavio.cleos.data.db

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** A fact hash blocked for one companion. */
@Serializable
@Entity(tableName = "memory_blocks", primaryKeys = ["companionId", "factHash"])
data class MemoryBlockEntity(
    val companionId: Long,
    val factHash: String,
    val createdAt: Long,
)
