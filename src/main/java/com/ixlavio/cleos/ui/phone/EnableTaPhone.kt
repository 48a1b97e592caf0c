package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

internal suspend fun enableTaPhone(container: AppContainer, screen: PhoneScreenKey) {
    container.settings.update { settings ->
        val profile = TaPhoneProfiles.forTa(settings.taPhones, screen.taId)
        // Replaces any existing entry under this TA's string key; only the enabled flag changes.
        settings.copy(taPhones = settings.taPhones + (screen.taId.toString() to profile.copy(enabled = true)))
    }
}
