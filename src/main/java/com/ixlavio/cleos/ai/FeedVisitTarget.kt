package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.FeedPostEntity

/** One thing a visit answers: [post], and the comment [replyTo] on it (null: the post itself). */
data class FeedVisitTarget(val post: FeedPostEntity, val replyTo: String?)

/** A visit's decision: [action] "post" writes a post of its own as well, "react" only answers; [reactions] follow the targets. */
internal data class FeedVisitDraft(val action: String, val reactions: List<FeedAiReaction>, val sourceIndex: Int? = null)

/** [changed]: the visit wrote something (a comment, a like or a post). */
data class FeedVisitResult(val changed: Boolean)
