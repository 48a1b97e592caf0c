/*
 * Saves the latest draft when a composable effect is disposed, launching the write in the app
 * scope so it can finish after the screen leaves.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupChatRules
import kotlinx.coroutines.launch

class DraftDisposable(
    val c: AppContainer,
    val latestDraft: State<Triple<String?, String?, Boolean>>,
    val groupId: Long,
    val epoch: Long
) : DisposableEffectResult {
    override fun dispose() {
        val (first, second, shouldSave) = latestDraft.value
        if (shouldSave) {
            c.appScope.launch {
                // Null text becomes an empty string and null ids fall back to "[]" before
                // GroupChatRules.ids reads them.
                c.groupChat.saveDraft(groupId, first.orEmpty(), GroupChatRules.ids(second ?: "[]"), epoch)
            }
        }
    }
}
