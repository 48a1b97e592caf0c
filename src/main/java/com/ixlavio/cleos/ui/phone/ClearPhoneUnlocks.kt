package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * PhoneTab's `c.clearPhoneUnlocks` (权限管家 refresh): clears the user phone unlock on every companion's phone profile.
 */
internal suspend fun AppContainer.clearPhoneUnlocks(
    companions: List<CompanionEntity>
) {
    settings.update { s ->
        val nextMap = s.taPhones.toMutableMap()
        for (entity in companions) {
            // Reads from nextMap, so a repeated companion id builds on the earlier edit.
            val profile = TaPhoneProfiles.forTa(nextMap, entity.id)
            nextMap[entity.id.toString()] = profile.clearUserPhoneUnlock()
        }
        // Profiles whose ids are not in companions keep their unlocks.
        s.copy(taPhones = nextMap)
    }
}
