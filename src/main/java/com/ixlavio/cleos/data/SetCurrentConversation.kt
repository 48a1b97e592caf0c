package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.MutablePreferences

// The conversation id is stored as a string; a null id clears it.
internal fun MutablePreferences.setCurrentConversation(id: Long?) {
    // Unlike the group id, this key holds a String, hence id.toString().
    if (id == null) this.remove(SettingsRepository.Keys.currentConversation) else this[SettingsRepository.Keys.currentConversation] = id.toString()
}
