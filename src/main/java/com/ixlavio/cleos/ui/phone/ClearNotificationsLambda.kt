package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import kotlinx.coroutines.CoroutineScope

private class ClearNotificationsLambda(
    private val c: AppContainer,
    private val screen: PhoneScreenKey,
    private val stamps: List<Pair<String, Long>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The stamps list is applied to this TA's profile as found in the settings passed to
        // update.
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                        .clearAllNotifications(stamps)
                }
            )
        }
    }
}
