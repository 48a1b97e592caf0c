/*
 * Starts a reply to one comment: it clears the draft, sets replyTo to the comment's id and sets
 * commenting to the post's id.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.FeedComment
import com.ixlavio.cleos.data.db.FeedPostEntity

internal class ReplyToCommentAction(
    private val comment: FeedComment,
    private val post: FeedPostEntity,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<String?>,
    private val commenting: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Runs on every call, so any text already typed is dropped.
        draft.value = ""
        replyTo.value = comment.id
        commenting.value = post.id
    }
}
