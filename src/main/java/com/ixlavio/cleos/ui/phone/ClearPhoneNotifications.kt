/*
 * Rewrites the settings so the profile of the screen's TA has every stamped notification cleared,
 * replacing only that map entry and leaving other phones' profiles as they were.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

/** PhoneTab's `c.clearPhoneNotifications`: 清除 on the lock screen dismisses every notification it showed. */
internal suspend fun AppContainer.clearPhoneNotifications(screen: PhoneScreenKey, stamps: List<Pair<String, Long>>) {
    val c = this
    run {
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // forTa reads from the snapshot s handed to update, so the clearing builds on
                    // the currently stored profile.
                    this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                        .clearAllNotifications(stamps)
                }
            )
        }
    }
}
