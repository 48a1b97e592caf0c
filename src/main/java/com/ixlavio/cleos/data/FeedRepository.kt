/*
 * Stores and changes feed posts in the Room database, and after each change sends a one-line
 * summary to an optional activity pool and an optional callback. Publishing copies the pictures
 * into the image store before the insert, and removes them again if the insert fails. Liking
 * toggles a flag and commenting appends to an encoded comment list, each inside a transaction.
 * Deleting removes the row and then its picture files. Actor id 0 stands for the user throughout,
 * and names are looked up only after the database work is done.
 */
package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.FeedPostEntity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class FeedRepository(
    private val db: AppDatabase,
    private val images: ImageStore,
    private val settings: SettingsRepository? = null,
    private val worldActivity: WorldActivityPool? = null,
    private val onUserFeedEvent: ((kind: String, targetTaId: Long?, summary: String) -> Unit)? = null,
) {
    val posts: Flow<List<FeedPostEntity>> = db.feed().observe()

    private suspend fun userDisplayName(): String =
        settings?.current()?.userName?.trim()?.takeIf { it.isNotEmpty() } ?: "对方"

    /**
     * Id 0 resolves to the user's configured name. Any other id is looked up as a companion, with
     * a fallback when the companion is missing or its name is blank.
     */
    private suspend fun actorDisplayName(actorId: Long): String =
        if (actorId == 0L) {
            userDisplayName()
        } else {
            db.companions().get(actorId)?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"
        }

    /**
     * Collapses each run of whitespace to one space and keeps at most 20 characters, so "a\n\n b"
     * becomes 「a b」. Blank content gives an empty string, so summaries then carry no quote.
     */
    private fun postHint(raw: String): String {
        val compact = raw.replace(Regex("\\s+"), " ").trim().take(20)
        return if (compact.isNotEmpty()) "「$compact」" else ""
    }

    suspend fun publish(
        text: String,
        topic: Boolean = false,
        pictures: List<MessageImage> = emptyList(),
    ): Long = withContext(Dispatchers.IO + NonCancellable) {
        val content = FeedPostRules.content(text, pictures)
        val owned = MessageImageCopies.copy(images.dir, pictures)
        val id = try {
            db.feed().insert(
                FeedPostEntity(
                    content = content,
                    createdAt = System.currentTimeMillis(),
                    images = MessageImages.encode(owned),
                    kind = if (topic) "topic" else "moments",
                )
            )
        } catch (e: Exception) {
            // The post was not saved, so the copied pictures are removed again.
            images.delete(owned.map { it.file })
            throw e
        }
        // The preview is capped at 36 characters. For example, empty text with two pictures falls
        // through to the photo-count wording.
        val compact = content.replace(Regex("\\s+"), " ").trim().take(36)
        val summary = when {
            compact.isNotEmpty() && owned.isNotEmpty() -> "在朋友圈发了动态：「$compact」（附${owned.size}张图）"
            compact.isNotEmpty() -> "在朋友圈发了动态：「$compact」"
            else -> "在朋友圈发了${owned.size}张照片"
        }
        // The post is recorded under actor 0, the user. The callback gets a null target because a
        // new post has no companion to notify.
        worldActivity?.recordPublic(0L, userDisplayName(), "feed_post", summary)
        onUserFeedEvent?.invoke("feed_post", null, summary)
        id
    }

    suspend fun like(id: Long) {
        // Reading and writing inside one transaction keeps the toggle consistent. A missing post
        // yields null, and the method returns without reporting anything.
        val post = db.withTransaction {
            val dao = db.feed()
            val entity = dao.get(id) ?: return@withTransaction null
            val next = entity.copy(liked = !entity.liked)
            dao.update(next)
            next
        } ?: return
        val owner = if (post.authorId == 0L) "自己" else actorDisplayName(post.authorId)
        val hint = postHint(post.content)
        val kind = if (post.liked) "feed_like" else "feed_unlike"
        val summary = if (post.liked) "给${owner}的朋友圈${hint}点了赞" else "取消了对${owner}朋友圈${hint}的赞"
        // Both likes and unlikes go to the pool with a 30000 ms dedup window. Only a like on a
        // companion's post (authorId above 0) reaches the callback.
        worldActivity?.recordPublic(0L, userDisplayName(), kind, summary, dedupWindowMs = 30_000L)
        if (post.liked && post.authorId > 0L) {
            onUserFeedEvent?.invoke("feed_like", post.authorId, summary)
        }
    }

    suspend fun comment(id: Long, text: String, authorId: Long = 0L, replyTo: String? = null) {
        val trimmed = FeedComments.text(text)
        val outcome = db.withTransaction {
            // Here error() throws IllegalStateException, which rolls back the transaction and
            // reaches the caller when the post or the replied-to comment no longer exists.
            val post = db.feed().get(id) ?: error("这条动态已删除")
            val comments = FeedComments.decode(post.comments)
            val target = replyTo?.let { replyId ->
                comments.firstOrNull { it.id == replyId } ?: error("这条回复已不存在")
            }
            val next = comments + FeedComment(
                id = UUID.randomUUID().toString(),
                authorId = authorId,
                content = trimmed,
                createdAt = System.currentTimeMillis(),
                replyTo = replyTo,
            )
            db.feed().update(post.copy(comments = FeedComments.encode(next)))
            // Only the ids and content needed for the summary leave the transaction, so name
            // lookups run after it commits.
            Triple(post.authorId, post.content, target?.authorId)
        }
        val (postAuthorId, postContent, targetAuthorId) = outcome
        val hint = postHint(postContent)
        val preview = trimmed.replace(Regex("\\s+"), " ").trim().take(36)
        val actorName = actorDisplayName(authorId)
        val postOwner = if (postAuthorId == authorId) "自己" else actorDisplayName(postAuthorId)
        val summary = if (targetAuthorId == null) {
            "在${postOwner}的朋友圈${hint}评论：「$preview」"
        } else {
            val targetName = if (targetAuthorId == authorId) "自己" else actorDisplayName(targetAuthorId)
            "在${postOwner}的朋友圈${hint}回复${targetName}：「$preview」"
        }
        worldActivity?.recordPublic(authorId, actorName, "feed_comment", summary)
        // Only the user's comments reach the callback. The target is the replied-to author if that
        // author is a companion, otherwise the post author if that author is a companion. For
        // example, a user reply to their own comment on companion 5's post notifies 5.
        if (authorId == 0L) {
            val targetTa = targetAuthorId?.takeIf { it > 0L } ?: postAuthorId.takeIf { it > 0L }
            if (targetTa != null) {
                onUserFeedEvent?.invoke("feed_comment", targetTa, summary)
            }
        }
    }

    suspend fun delete(id: Long) = withContext(Dispatchers.IO + NonCancellable) {
        // A missing row still runs the delete but yields no files and no report. Files are removed
        // only after the commit. Only the user's own posts (authorId 0) are reported.
        val deleted = db.withTransaction {
            val entity = db.feed().get(id)
            db.feed().delete(id)
            entity to MessageImages.decode(entity?.images).map { it.file }
        }
        images.delete(deleted.second)
        val entity = deleted.first ?: return@withContext
        if (entity.authorId != 0L) return@withContext
        worldActivity ?: return@withContext
        val userName = userDisplayName()
        worldActivity.recordPublic(
            actorId = 0L,
            actorName = userName,
            kind = "feed_delete",
            summary = "删掉了自己的一条朋友圈${postHint(entity.content)}",
        )
    }
}
