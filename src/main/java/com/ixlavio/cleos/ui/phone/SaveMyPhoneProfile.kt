/*
 * Stores an edited profile for my own phone under key "-1", normalizing it before it reaches the
 * settings.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile

/** PhoneTab's `c.updateProfile(updated)`: my phone's edited profile (key "-1"). */
internal suspend fun AppContainer.updateProfile(updated: TaPhoneProfile) {
    val c = this
    run {
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // Every other TA entry is copied over from s unchanged.
                    this["-1"] = updated.normalized()
                }
            )
        }
    }
}
