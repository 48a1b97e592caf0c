package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.focus.FocusCompanion
import com.ixlavio.cleos.focus.FocusCompanionRules
import com.ixlavio.cleos.focus.FocusSession

import kotlinx.coroutines.awaitCancellation

/**
 * Requests the companion for [session] once, if the rules allow it, and then stays
 * suspended until the surrounding scope is cancelled.
 */
suspend fun keepCompanionRequested(session: FocusSession?, companion: FocusCompanion): Nothing {
    if (session != null) {
        // An inactive session counts as ending, for both the rule check and the request.
        val ending = !session.active
        if (FocusCompanionRules.canRequest(session, ending, false)) {
            companion.request(session.id, ending)
        }
    }
    // Cancellation is the only exit, even for a null session or a refused request.
    awaitCancellation()
}
