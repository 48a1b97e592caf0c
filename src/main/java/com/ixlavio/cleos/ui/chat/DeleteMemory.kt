/*
 * Deletes a group memory, holding the saving flag true for the whole call.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer

suspend fun deleteMemory(
    c: AppContainer,
    groupId: Long,
    id: Long,
    savingMemory: MutableState<Boolean>,
    generation: State<Long>,
    deletingMemoryId: MutableState<Long?>
) {
    savingMemory.value = true
    try {
        c.groupChat.deleteMemory(groupId, id, generation.value)
        // Skipped when the delete throws, so the pending deletion id stays set; the finally block
        // still clears the flag.
        deletingMemoryId.value = null
    } finally {
        savingMemory.value = false
    }
}
