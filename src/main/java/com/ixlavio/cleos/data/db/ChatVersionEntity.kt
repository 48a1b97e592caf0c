package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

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
) { companion object { const val EDIT = "edit"; const val RETRY = "retry"; const val ORIGINAL = "original" } }
