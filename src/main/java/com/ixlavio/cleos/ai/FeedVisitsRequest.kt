/*
 * Sets the shared requested flag, then passes the activity id held in the shared cell to
 * activities.request. That id may still be null.
 */
package com.ixlavio.cleos.ai

import kotlin.jvm.internal.Ref

internal class FeedVisitsRequest(
    private val requested: Ref.BooleanRef,
    private val visits: FeedVisits,
    private val activity: Ref.ObjectRef<Long?>,
) {
    suspend fun request() {
        requested.element = true
        visits.activities.request(activity.element)
    }
}
