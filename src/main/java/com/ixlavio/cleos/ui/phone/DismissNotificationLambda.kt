package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import kotlinx.coroutines.CoroutineScope

private class DismissNotificationLambda(
    private val c: AppContainer,
    private val screen: PhoneScreenKey,
    private val item: PhoneNotification
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Builds the new profile from the settings passed to update, not a captured copy; the map
        // key is the id as a string.
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                        .dismissNotification(item.id, item.timeAt)
                }
            )
        }
    }
}
