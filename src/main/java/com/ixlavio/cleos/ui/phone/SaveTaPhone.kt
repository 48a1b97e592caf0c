package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile

/** PhoneTab's `c.updateProfile(taId, updated)`: a TA phone's edited profile. */
internal suspend fun AppContainer.updateProfile(taId: Long, updated: TaPhoneProfile) {
    // Stores the normalized profile, replacing any earlier entry under this TA's key.
    this.settings.update { settings ->
        settings.copy(taPhones = settings.taPhones + (taId.toString() to updated.normalized()))
    }
}
