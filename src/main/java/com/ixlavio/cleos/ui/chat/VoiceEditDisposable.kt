/*
 * Applies a pending voice edit when a composable effect is disposed, launching the write in the
 * app scope so it can finish after the screen leaves.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import kotlinx.coroutines.launch

class VoiceEditDisposable(
    val c: AppContainer,
    val latestVoiceEdit: State<Triple<String?, String?, Boolean>>,
    val groupId: Long,
    val epoch: Long
) : DisposableEffectResult {
    override fun dispose() {
        val (first, second, shouldSave) = latestVoiceEdit.value
        // A null first value skips the edit even when saving is requested.
        if (first != null && shouldSave) {
            c.appScope.launch {
                c.groupChat.editVoice(groupId, first, second, epoch)
            }
        }
    }
}
