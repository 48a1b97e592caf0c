/*
 * Deletes a post by id through the container's feed, then clears the pending-deletion state that
 * ConfirmDeleteAction set.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.FeedPostEntity

internal suspend fun deleteFeedPost(
    container: AppContainer,
    post: FeedPostEntity,
    deleting: MutableState<FeedPostEntity?>,
) {
    container.feed.delete(post.id)
    // Cleared only after delete returns; if delete throws, the post stays pending.
    deleting.value = null
}
