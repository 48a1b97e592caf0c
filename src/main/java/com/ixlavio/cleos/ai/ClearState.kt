package com.ixlavio.cleos.ai

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Keep the closing line on screen for a beat, then clear — unless a new call has
 * already taken the stage.
 */
internal suspend fun Calls.clearState(session: Long) {
    delay(1500)
    // Only this session's Ended state becomes null.
    _state.update { it?.takeIf { cur -> cur.session != session || cur.phase != CallPhase.Ended } }
}
