package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.serialization.Serializable

/** One saved message of a favorite: its id and time, who said it, what, and whether picked messages were skipped before it. */
@Serializable
data class FavoritePart(
    val id: Long,
    val at: Long,
    val role: String,
    val name: String,
    val text: String,
    val audio: MessageAudio? = null,
    val images: List<MessageImage> = emptyList(),
    val gapBefore: Boolean = false,
    val letter: LetterEntity? = null,
)
