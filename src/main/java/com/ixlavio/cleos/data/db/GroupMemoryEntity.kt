package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * A fact remembered for a group, with the [title] it is stored under, its
 * [content] and where it came from ([sourceKind], [sourceMessageId]).
 */
@Serializable
data class GroupMemoryEntity(
    val id: Long = 0,
    val groupId: Long,
    val title: String,
    val content: String,
    val createdAt: Long,
    val updatedAt: Long,
    /** The message this entry came from, if any. */
    val sourceMessageId: Long? = null,
    val sourceKind: String = "manual",
)
