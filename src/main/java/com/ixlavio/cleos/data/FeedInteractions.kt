package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.FeedPostEntity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The per-TA visit record of a post (`FeedPostEntity.interactions`, a JSON list of [FeedInteraction]). */
object FeedInteractions {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(FeedInteraction.serializer())

    fun decode(raw: String?): List<FeedInteraction> = if (raw.isNullOrBlank()) emptyList() else
        runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())

    /** Records that [taId] saw [post]: the comment it answered ([replyTo]) joins its reviewed list; a like stays. */
    fun record(post: FeedPostEntity, taId: Long, replyTo: String?, liked: Boolean): String {
        val all = decode(post.interactions)
        val mine = all.firstOrNull { it.taId == taId } ?: FeedInteraction(taId)
        val next = mine.copy(
            liked = mine.liked || liked,
            reviewed = (mine.reviewed + listOfNotNull(replyTo)).distinct(),
        )
        return json.encodeToString(serializer, all.filterNot { it.taId == taId } + next)
    }
}
