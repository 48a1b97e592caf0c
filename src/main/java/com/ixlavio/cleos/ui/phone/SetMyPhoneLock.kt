package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.PhoneAccessStatus
import com.ixlavio.cleos.data.TaPhoneProfiles

/** PhoneTab's `c.setLock` (权限管家): my phone's passcode and lock screen. */
internal suspend fun AppContainer.setLock(newCode: String?, lockEnabled: Boolean) {
    settings.update { s ->
        // The user's own phone profile is stored under id -1.
        val myKey = "-1"
        val curMy = TaPhoneProfiles.forTa(s.taPhones, -1L)
        // Blank or invalid codes become null, so access falls back to Unshared instead of storing
        // that code.
        val validCode = newCode?.trim()?.takeIf { TaPhoneProfiles.isValidPasscode(it) }
        val updatedMy = curMy.copy(
            lockScreenEnabled = lockEnabled,
            passcode = validCode,
            accessStatus = if (validCode != null) PhoneAccessStatus.Granted else PhoneAccessStatus.Unshared,
        ).normalized()
        // Map plus replaces any entry already stored under this key.
        s.copy(taPhones = s.taPhones + (myKey to updatedMy))
    }
}
