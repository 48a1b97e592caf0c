/*
 * Visit permission check. Invoking it delegates to FeedVisitRecheck.allowedForVisit with the
 * stored allowed callback, ai, settings and taId, and returns that Boolean.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

internal class FeedAiVisitPlan(
    private val allowed: suspend () -> Boolean,
    private val ai: FeedAi,
    private val settings: AppSettings,
    private val taId: Long,
) {
    suspend operator fun invoke(): Boolean = FeedVisitRecheck.allowedForVisit(
        allowed,
        ai,
        settings = settings,
        taId = taId,
    )
}
