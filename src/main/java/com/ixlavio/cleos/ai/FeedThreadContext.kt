/*
 * Builds one JSON string for a feed post: render decodes the post's comments, indexes them by id,
 * walks up the reply chain from replyTo, and then emits the post, the target comment, that chain
 * and a few of ta's own comments. renderComment and renderAuthor share the byId map and the names,
 * userName and ta arguments, so every author is tagged user, self or friend in the same way. RULE
 * is fixed prompt text that explains these field names.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.FeedComment
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.db.FeedPostEntity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object FeedThreadContext {
    const val RULE = "post_text 是原帖，target 是本次要回应的评论，reply_chain 是它真实的回复链。每条评论的 author 是说话者，reply_to_author 是它正在回复的人，reply_to 是对应评论编号。A 回复 B 不等于 A 在回复你；不要把 B 的话算到 A 身上，也不要替其他人代答。role=self 才是你说的话，role=user 是用户，role=friend 是其他 TA；名字相同时仍按 ID 区分。其他 TA 的玩笑和比喻是他们的表达，不是你亲眼看到或亲自做过的事。可以自然接话和开玩笑；上下文缺失、看不懂指代时，不编造谁说过什么，可以不评论或只点赞。"

    // Truncates to at most limit chars without splitting a surrogate pair.
    private fun clip(text: String, limit: Int): String {
        var end = minOf(text.length, limit)
        // Stepping back one char keeps a high surrogate from being cut off from its pair, e.g.
        // limit 4 on "abc😀" (length 5) gives end 3 and returns "abc".
        if (text.length > limit && Character.isHighSurrogate(text[end - 1])) end -= 1
        return text.take(end)
    }

    fun render(
        post: FeedPostEntity,
        ta: Long,
        replyTo: String?,
        names: Map<Long, String>,
        userName: String
    ): String {
        val comments = FeedComments.decode(post.comments)
        val byId = comments.associateBy { it.id }
        val chain = mutableListOf<FeedComment>()
        val seen = mutableSetOf<String>()
        // Walk up the reply chain (at most 6 comments, stopping on cycles or missing parents).
        var cursor = replyTo
        // seen.add returns false when an id repeats, which ends a cycle; seen is later used to
        // keep chain comments out of your_recent_comments.
        while (cursor != null && chain.size < 6 && seen.add(cursor)) {
            val row = byId[cursor] ?: break
            chain += row
            cursor = row.replyTo
        }
        return buildJsonObject {
            put("post_id", post.id)
            put("post_author", renderAuthor(userName, names, ta, post.authorId))
            put("post_text", clip(post.content, 4000))
            // Computed on the full length, so it is true exactly when clip dropped text.
            put("post_text_truncated", post.content.length > 4000)
            put("source_label", post.sourceTitle.orEmpty())
            put("requested_reply_to", replyTo?.let(::JsonPrimitive) ?: JsonNull)
            put(
                "target",
                replyTo?.let { id ->
                    byId[id]?.let { renderComment(post, byId, userName, names, ta, it) }
                } ?: JsonNull
            )
            put(
                "reply_chain",
                JsonArray(chain.asReversed().map { renderComment(post, byId, userName, names, ta, it) })
            )
            // cursor is left non-null only when the walk stopped at the six-comment cap, on a
            // parent missing from byId, or on a cycle.
            put("context_incomplete", cursor != null)
            put(
                "your_recent_comments",
                JsonArray(
                    comments.filter { it.authorId == ta && it.id !in seen }
                        .takeLast(2)
                        .map { renderComment(post, byId, userName, names, ta, it) }
                )
            )
        }.toString()
    }

    private fun renderAuthor(
        userName: String,
        names: Map<Long, String>,
        ta: Long,
        id: Long
    ): JsonObject = buildJsonObject {
        put("id", id)
        // Author id 0 is the user; an unknown or blank name falls back to "TA".
        put("name", if (id == 0L) userName else names[id].orEmpty().ifBlank { "TA" })
        put("role", if (id == 0L) "user" else if (id == ta) "self" else "friend")
    }

    private fun renderComment(
        post: FeedPostEntity,
        byId: Map<String, FeedComment>,
        userName: String,
        names: Map<Long, String>,
        ta: Long,
        row: FeedComment
    ): JsonObject = buildJsonObject {
        put("id", row.id)
        put("author", renderAuthor(userName, names, ta, row.authorId))
        put("content", clip(row.content, 1000))
        put("content_truncated", row.content.length > 1000)
        put("reply_to", row.replyTo?.let(::JsonPrimitive) ?: JsonNull)
        put(
            "reply_to_author",
            if (row.replyTo == null) renderAuthor(userName, names, ta, post.authorId)
            else byId[row.replyTo]?.let { renderAuthor(userName, names, ta, it.authorId) } ?: JsonNull
        )
        put("reply_to_post", row.replyTo == null)
    }
}
