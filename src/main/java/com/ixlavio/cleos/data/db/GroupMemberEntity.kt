package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One member of a group, identified by `groupId` and `companionId`, with its display
 * name, avatar and emoji.
 */
@Serializable
data class GroupMemberEntity(
    val groupId: Long,
    val companionId: Long,
    val position: Int,
    val name: String,
    val avatar: String? = null,
    val emoji: String? = null,
    val active: Boolean = true,
    // Per-member private-memory sharing opt-in. Local-only, not serialized.
    @Transient val sharePrivateMemories: Boolean = false,
    // JSON string of private-memory share grants. Local-only.
    @Transient val privateMemoryGrants: String = "[]",
)
