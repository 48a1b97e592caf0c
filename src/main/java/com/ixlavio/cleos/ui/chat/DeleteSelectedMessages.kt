/*
 * Deletes the given messages and then clears the shared selection, while deletingMessages is reset
 * to false whatever the outcome.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import java.util.concurrent.CancellationException

suspend fun deleteSelectedMessages(
    c: AppContainer,
    ids: Set<Long>,
    selected: MutableState<Set<Long>>,
    selecting: MutableState<Boolean>,
    deletingSelected: MutableState<Set<Long>?>,
    voiceHint: MutableState<String>,
    deletingMessages: MutableState<Boolean>,
) {
    try {
        c.chat.deleteMessages(ids)
        // This runs only after a successful delete, so on failure the selection stays for a retry.
        selected.value = emptySet(); selecting.value = false; deletingSelected.value = null
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { voiceHint.value = e.message ?: "删除失败，请重试"
    } finally { deletingMessages.value = false }
}
