/*
 * Saves a group memory from the editor's title and content, passing the editing id, source id and
 * generation as they stand at call time.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer

suspend fun saveMemory(
    c: AppContainer,
    groupId: Long,
    title: String,
    content: String,
    savingMemory: MutableState<Boolean>,
    editingMemoryId: MutableState<Long?>,
    memorySourceId: MutableState<Long?>,
    generation: State<Long>,
    memoryEditor: MutableState<Boolean>
) {
    savingMemory.value = true
    try {
        c.groupChat.saveMemory(
            groupId,
            editingMemoryId.value,
            memorySourceId.value,
            title,
            content,
            generation.value
        )
        // Reached only when saveMemory returns, so a failed save keeps the editor open.
        memoryEditor.value = false
    } finally {
        savingMemory.value = false
    }
}
