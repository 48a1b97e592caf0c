package com.ixlavio.cleos.ai

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun clearEndedCall(calls: GroupCalls, session: Long) {
    // Keep the ended call visible for a moment, longer when it ended with a problem.
    delay(if (calls._state.value?.problem == null) 1_800 else 5_000)
    // Clears only the same session still Ended; a newer call survives the delay.
    calls._state.update {
        if (it != null && it.session == session && it.phase == CallPhase.Ended) null else it
    }
}
