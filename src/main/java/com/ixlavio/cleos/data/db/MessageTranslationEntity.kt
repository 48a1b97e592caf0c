package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached translation of a private or a group message into one target language,
 * together with the source stamp seen when the translation was stored.
 */
@Entity(
    tableName = "message_translations",
    indices = [
        Index("privateMessageId"),
        Index("groupMessageId"),
        Index("privateMessageId", "language", unique = true),
        Index("groupMessageId", "language", unique = true),
    ],
)
/**
 * Lookups match only rows whose other message id is NULL, so a row with both or neither set is
 * never found. Unique indexes allow one row per message and language.
 */
data class MessageTranslationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val privateMessageId: Long? = null,
    val groupMessageId: Long? = null,
    val language: String,
    val sourceStamp: String,
    val text: String,
    val createdAt: Long,
)
