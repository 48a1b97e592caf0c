package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One history row per chat message version.
 */
@Serializable
data class ChatVersionEntity(
    val rootId: Long,
    val conversationId: Long,
    val groupId: Long,
    val displayId: Long,
    val kind: String,   // EDIT, RETRY or ORIGINAL
    val preview: String,
    val savedAt: Long,
    /** The version's rows in the chat now (filled by the chat tab, not stored). */
    @Transient val messageIds: List<Long> = emptyList(),
) {
    /** A version is found by its root message. */
    val id: Long get() = rootId

    companion object { const val EDIT = "edit"; const val RETRY = "retry"; const val ORIGINAL = "original" } }
