package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.db.FeedPostEntity

/**
 * What a companion's feed visit answers: per recent post, the newest comment meant for it that it
 * has not reviewed yet (a root comment of the user on the user's post, a comment on its own post, a reply to one of
 * its comments), or else the post itself when it has never seen it.
 */
object FeedVisitRules {
    /** Posts older than this are no longer visited. */
    const val WINDOW_MS = 3 * 24 * 60 * 60 * 1000L

    fun targets(posts: List<FeedPostEntity>, taId: Long, now: Long): List<FeedVisitTarget> =
        posts.filter { now - it.createdAt in 0..WINDOW_MS }.sortedByDescending { it.createdAt }.mapNotNull { post ->
            val comments = FeedComments.decode(post.comments)
            val mine = FeedInteractions.decode(post.interactions).firstOrNull { it.taId == taId }
            val own = comments.filter { it.authorId == taId }.map { it.id }.toSet()
            val reply = comments.lastOrNull { c ->
                c.authorId != taId && c.id !in mine?.reviewed.orEmpty() && when (c.replyTo) {
                    null -> (c.authorId == 0L && post.authorId == 0L) || post.authorId == taId
                    else -> c.replyTo in own
                }
            }
            when {
                reply != null -> FeedVisitTarget(post, reply.id)
                mine == null && post.authorId != taId -> FeedVisitTarget(post, null)
                else -> null
            }
        }
}
