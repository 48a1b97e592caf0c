/*
 * Stores the typed hub URL, leaves edit mode and posts a success status.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer

private suspend fun saveHubUrl(
    container: AppContainer,
    hubUrlInput: MutableState<String>,
    setEditingHub: MutableState<Boolean>,
    setStatusMsg: MutableState<String>,
    setIsError: MutableState<Boolean>,
) {
    // There is no try block, so if this throws, edit mode stays on and the exception reaches the
    // caller.
    container.subscription.setHubUrl(hubUrlInput.value)
    setEditingHub.value = false
    setIsError.value = false
    setStatusMsg.value = "订阅服务地址已保存。"
}
