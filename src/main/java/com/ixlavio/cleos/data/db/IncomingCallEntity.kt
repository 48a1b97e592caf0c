package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A companion call waiting to be answered or dismissed. It stays valid until [expiresAt].
 */
@Entity(tableName = "incoming_calls")
data class IncomingCallEntity(
    @PrimaryKey val id: String,
    val companionId: Long,
    val companionCreatedAt: Long,
    val conversationId: Long,
    val conversationCreatedAt: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val reason: String,
    val recordId: Long?,
    val status: String = "ringing",
)
