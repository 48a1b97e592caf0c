/*
 * Closes the menu and marks the given post as pending deletion by storing it in the shared
 * deleting state.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.FeedPostEntity

internal class ConfirmDeleteAction(
    private val post: FeedPostEntity,
    private val menu: MutableState<Boolean>,
    private val deleting: MutableState<FeedPostEntity?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // A non-null value marks this post as awaiting deletion; deleteFeedPost clears it.
        deleting.value = post
    }
}
