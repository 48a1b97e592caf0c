/*
 * Marks one notification, given by its id and time, as dismissed in the settings entry for the
 * screen's TA, copying the map so other phones' profiles stay unchanged.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

/** PhoneTab's `c.dismissPhoneNotification`: a lock-screen notification swiped away stays dismissed on that phone. */
internal suspend fun AppContainer.dismissPhoneNotification(screen: PhoneScreenKey, item: PhoneNotification) {
    val c = this
    run {
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // The map uses text keys, so the Long TA id is written in its toString form,
                    // for example 42L becomes "42".
                    this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                        .dismissNotification(item.id, item.timeAt)
                }
            )
        }
    }
}
