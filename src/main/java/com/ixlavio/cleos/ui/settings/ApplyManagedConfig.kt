/*
 * Applies the bootstrap's managed config via the subscription service, reloads the companion, then
 * clears the error flag and sets a success status.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.SubscriptionBootstrap

// 把官方文本与识图模型同步到所有 TA。
internal suspend fun applyManagedConfig(
    c: AppContainer, boot: SubscriptionBootstrap, vm: SettingsViewModel,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    statusMsg: androidx.compose.runtime.MutableState<String>,
) {
    // Nothing is caught here, so a failure propagates and leaves both states unchanged.
    c.subscription.applyManagedConfig(boot)
    vm.reloadCompanion(); isError.value = false
    statusMsg.value = "已同步官方文本与识图模型到所有 TA。"
}
