package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

// Commits the remaining listen-together seconds to the TA's persisted
// phone profile via a per-field settings update.
suspend fun applyRemainingSeconds(container: AppContainer, taId: Long, remaining: Long) {
    // Any failure is swallowed, so callers never see an error and the remaining seconds are simply
    // not recorded.
    try {
        container.settings.update { cur ->
            val updated = TaPhoneProfiles.forTa(cur.taPhones, taId).addListenTogetherSeconds(remaining)
            cur.copy(taPhones = cur.taPhones + (taId.toString() to updated))
        }
    } catch (_: Throwable) {
        // best-effort: a failed update is ignored
    }
}
