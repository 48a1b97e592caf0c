package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * Clears the user phone unlock on every companion's phone profile.
 */
private suspend fun clearPhoneUnlocks(
    container: AppContainer,
    companions: State<List<CompanionEntity>>
) {
    container.settings.update { s ->
        val nextMap = s.taPhones.toMutableMap()
        for (entity in companions.value) {
            // Reads from nextMap, so a repeated companion id builds on the earlier edit.
            val profile = TaPhoneProfiles.forTa(nextMap, entity.id)
            nextMap[entity.id.toString()] = profile.clearUserPhoneUnlock()
        }
        // Profiles whose ids are not in companions keep their unlocks.
        s.copy(taPhones = nextMap)
    }
}
