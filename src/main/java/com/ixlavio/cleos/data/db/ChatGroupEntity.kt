/*
 * Holds one chat group's data for serialization. Only title, createdAt and updatedAt must be
 * given, and every draft field starts empty or null.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class ChatGroupEntity(
    val id: Long = 0,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val nextSpeaker: Int = 0,
    val draft: String = "",
    /** JSON array, empty by default. */
    val mentions: String = "[]",
    val draftImages: String? = null,
    val draftAudio: String? = null,
    val allowInterjections: Boolean = false,
)
