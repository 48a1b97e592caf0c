package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** One saved sticker picture. */
@Serializable
@Entity(tableName = "stickers")
data class StickerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String,
    val file: String,
    val width: Int,
    val height: Int,
    val animated: Boolean,
    val aliases: String,
    val createdAt: Long,
)
