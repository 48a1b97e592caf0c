package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile

internal suspend fun saveTaPhone(container: AppContainer, screen: PhoneScreenKey, updated: TaPhoneProfile) {
    // Stores the normalized profile, replacing any earlier entry under this TA's key.
    container.settings.update { settings ->
        settings.copy(taPhones = settings.taPhones + (screen.taId.toString() to updated.normalized()))
    }
}
