/*
 * Closes the menu and starts a fresh comment on this post, with an empty draft, no reply target,
 * and commenting set to the post id.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.FeedPostEntity

internal class StartCommentAction(
    private val post: FeedPostEntity,
    private val menu: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<String?>,
    private val commenting: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        draft.value = ""
        replyTo.value = null
        // This is set last, after the draft and replyTo are cleared.
        commenting.value = post.id
    }
}
