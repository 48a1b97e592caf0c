package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity

/** Writes what one visit decided: its comments and likes, and its own post when it may post today. */
internal object FeedVisitWriter {
    suspend fun runVisitResult(
        targets: List<FeedVisitTarget>,
        ai: FeedAi,
        draft: FeedVisitDraft,
        claimPost: suspend () -> Boolean,
        photoPlan: FeedPhotoPlan,
        pictures: List<MessageImage>,
        taId: Long,
        ta: CompanionEntity,
        allowed: Allowed,
        settings: AppSettings,
        sources: List<FeedNewsItem>,
    ): FeedVisitResult {
        if (!current(allowed, ai, settings, taId)) return FeedVisitResult(false)
        var changed = false
        targets.zip(draft.reactions).forEach { (target, reaction) ->
            val content = reaction.content.trim()
            if (content.isNotEmpty()) ai.feed.comment(target.post.id, content, taId, target.replyTo)
            val post = ai.db.feed().get(target.post.id) ?: return@forEach
            ai.db.feed().update(post.copy(interactions = FeedInteractions.record(post, taId, target.replyTo, reaction.like)))
            changed = changed || content.isNotEmpty() || reaction.like
        }
        if (draft.action == "post" && claimPost()) {
            val source = draft.sourceIndex?.let(sources::getOrNull)
            ai.db.feed().insert(
                FeedPostEntity(
                    authorId = ta.id, content = photoPlan.content, createdAt = System.currentTimeMillis(),
                    sourceUrl = source?.url, sourceTitle = source?.title, images = MessageImages.encode(pictures),
                ),
            )
            changed = true
        }
        return FeedVisitResult(changed)
    }
}

internal object FeedVisitRecheck {
    /** Still allowed, and the photo settings of [taId] are those the visit planned with. */
    suspend fun allowedForVisit(allowed: Allowed, ai: FeedAi, settings: AppSettings, taId: Long): Boolean =
        allowed() && FeedPhotoRules.sameSettings(settings, ai.settings.current(), taId)
}
