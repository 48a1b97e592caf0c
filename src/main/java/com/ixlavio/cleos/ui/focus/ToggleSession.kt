/*
 * Sends pause or resume for a session through the focus component.
 */
package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.focus.FocusSession

suspend fun toggleSession(c: AppContainer, active: FocusSession, isPaused: Boolean) {
    // If isPaused is true it sends resume, and if false it sends pause, so the action is the
    // opposite of the current state.
    c.focus.action(active.id, if (isPaused) "resume" else "pause")
}
