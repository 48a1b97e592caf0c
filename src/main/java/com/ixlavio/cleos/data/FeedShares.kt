package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.FeedPostEntity
import kotlinx.serialization.json.Json

/** JSON form of a [FeedShare] as stored in `MessageEntity.feedShare`; blank or corrupt input decodes to null. */
object FeedShares {
    private val json = Json { ignoreUnknownKeys = true }

    fun of(post: FeedPostEntity, author: String, taId: Long): FeedShare =
        FeedShare(post.id, author, taId, post.content, MessageImages.decode(post.images))

    fun encode(share: FeedShare): String = json.encodeToString(FeedShare.serializer(), share)

    fun decode(raw: String?): FeedShare? = if (raw.isNullOrBlank()) null else
        runCatching { json.decodeFromString(FeedShare.serializer(), raw) }.getOrNull()
}
