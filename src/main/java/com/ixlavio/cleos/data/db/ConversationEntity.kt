package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Fields with defaults may be absent when decoding; title, createdAt and updatedAt are required.
 */
@Serializable
data class ConversationEntity(
    val id: Long = 0,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val companionId: Long = 1,
    val recap: String? = null,
    val recapUntilAt: Long? = null,
    val recapUntilId: Long? = null,
    val followUpMessageId: Long? = null,
    val followUpAt: Long? = null,
    val importSource: String? = null,
    /** How many messages the conversation holds; filled only by [ConversationDao.observeFor], not a column. */
    @Transient val messageCount: Int = 0,
)
