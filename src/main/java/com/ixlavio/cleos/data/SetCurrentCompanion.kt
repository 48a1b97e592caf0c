/*
 * Writes the current companion id into an editable preferences snapshot.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCurrentCompanion(id: Long) {
    this[SettingsRepository.Keys.currentCompanion] = id
}
