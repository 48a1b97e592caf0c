/*
 * Closes the menu and starts forwarding the post by storing it in the forwarding state.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.FeedPostEntity

internal class ForwardAction(
    private val post: FeedPostEntity,
    private val menu: MutableState<Boolean>,
    private val recipient: MutableState<Long?>,
    private val forwarding: MutableState<FeedPostEntity?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // The recipient is reset first, so a choice from an earlier forward does not carry over.
        recipient.value = null
        forwarding.value = post
    }
}
