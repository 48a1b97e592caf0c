package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

// Adds the flushed listen-together seconds to the TA's persisted phone
// profile through a per-field settings update, so the addition is applied
// to the current value rather than to a stale snapshot.
suspend fun applyFlushSeconds(container: AppContainer, taId: Long, flush: Long) {
    // Keys are taId as a string, so the same TA always maps to one entry and the seconds add to
    // its running total.
    container.settings.update { cur ->
        val updated = TaPhoneProfiles.forTa(cur.taPhones, taId).addListenTogetherSeconds(flush)
        cur.copy(taPhones = cur.taPhones + (taId.toString() to updated))
    }
}
