/*
 * Starts a "feed" activity for id and stores the returned activity id in the shared reference
 * cell.
 */
package com.ixlavio.cleos.ai

import kotlin.jvm.internal.Ref

internal class FeedVisitsBegin(
    private val activity: Ref.ObjectRef<Long?>,
    private val visits: FeedVisits,
    private val id: Long,
) {
    suspend fun begin() {
        activity.element = visits.activities.begin(id, null, "feed")
    }
}
