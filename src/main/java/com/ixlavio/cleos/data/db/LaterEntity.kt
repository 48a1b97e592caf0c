package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reminder held for a companion: [what] to bring up and [why], due at [dueAt] and expiring at
 * [expiresAt]. [putOff] marks one that has already been deferred.
 */
@Entity(tableName = "later")
data class LaterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val conversationId: Long?,
    val what: String,
    val why: String = "",
    val createdAt: Long,
    val dueAt: Long,
    val expiresAt: Long,
    val putOff: Boolean = false,
)
