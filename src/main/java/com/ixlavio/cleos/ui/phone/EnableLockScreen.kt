package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

/** PhoneTab's `c.enableLockScreen`: locking a phone by hand turns its stored lock screen on. */
internal suspend fun AppContainer.enableLockScreen(taId: Long) {
    this.settings.update { settings ->
        val profile = TaPhoneProfiles.forTa(settings.taPhones, taId)
        // Replaces any existing entry under this TA's string key; only the enabled flag changes.
        settings.copy(taPhones = settings.taPhones + (taId.toString() to profile.copy(lockScreenEnabled = true)))
    }
}
