/*
 * Stores the current group id in preferences, removing the entry when the id is null.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCurrentGroup(id: Long?) {
    if (id == null) {
        this.remove(SettingsRepository.Keys.currentGroup)
    } else {
        this[SettingsRepository.Keys.currentGroup] = id
    }
}
