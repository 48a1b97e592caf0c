/*
 * Likes a post by passing its id to the container's feed.
 */
package com.ixlavio.cleos.ui.feed

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.FeedPostEntity

internal suspend fun likePost(
    container: AppContainer,
    post: FeedPostEntity,
) {
    container.feed.like(post.id)
}
