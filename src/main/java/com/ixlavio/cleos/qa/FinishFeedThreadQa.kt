/*
 * Ends the feed-thread QA run by calling finish on the given activity.
 */
package com.ixlavio.cleos.qa

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.finishFeedThreadQa(activitySlot: FeedThreadQaActivity) {
    activitySlot.finish()
}
