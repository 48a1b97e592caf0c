package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer

suspend fun saveMembers(
    c: AppContainer,
    groupId: Long,
    value: List<Long>,
    savingMembers: MutableState<Boolean>,
    mentions: MutableState<List<Long>>,
    editingMembers: MutableState<Boolean>
) {
    savingMembers.value = true
    try {
        c.groupChat.setMembers(groupId, value)
        // Drop any mentions of users who are no longer members.
        mentions.value = mentions.value.filter { it in value }
        // Reached only when setMembers returns, so a failed save keeps the member editor open
        // and mentions unchanged.
        editingMembers.value = false
    } finally {
        savingMembers.value = false
    }
}
