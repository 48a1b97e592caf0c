/*
 * Re-pulls subscription bootstrap data, then reloads the view model's companion state. Busy, error
 * and status flags are caller-held Compose state, and busy is cleared in finally whether the
 * refresh succeeds or throws.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer

private suspend fun refreshSubscription(
    container: AppContainer,
    vm: SettingsViewModel,
    setBusy: MutableState<Boolean>,
    setStatusMsg: MutableState<String>,
    setIsError: MutableState<Boolean>,
) {
    setBusy.value = true
    setIsError.value = false
    try {
        container.subscription.refreshBootstrap()
        vm.reloadCompanion()
        setStatusMsg.value = "已同步最新套餐额度与模型清单。"
    } catch (e: Exception) {
        setIsError.value = true
        // An exception without a message gets a fixed failure text.
        setStatusMsg.value = e.message ?: "刷新失败"
    } finally {
        setBusy.value = false
    }
}
