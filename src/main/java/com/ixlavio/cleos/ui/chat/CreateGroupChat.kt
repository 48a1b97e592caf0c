/*
 * Creates a group chat while driving the caller's busy, error and open flags, then passes the
 * result of create to onGroup.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import java.util.concurrent.CancellationException

private suspend fun createGroupChat(
    c: AppContainer,
    name: String,
    ids: List<Long>,
    onGroup: (Long) -> Unit,
    creating: MutableState<Boolean>,
    groupProblem: MutableState<String?>,
    newGroup: MutableState<Boolean>,
) {
    creating.value = true
    // Clears an error left over from an earlier attempt.
    groupProblem.value = null
    try {
        val conv = c.groupChat.create(name, ids)
        newGroup.value = false
        onGroup(conv)
    } catch (e: CancellationException) {
        // 取消继续往上抛
        throw e
    } catch (e: Exception) {
        // 有说明就原样显示，否则给默认提示
        groupProblem.value = e.message ?: "群聊没有建好，请重试"
    } finally {
        // Done in finally so the busy flag drops on success, failure or cancellation.
        creating.value = false
    }
}
