/*
 * Logs out of the subscription service, then sets a success status and clears the error flag; an
 * exception skips both updates.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

// 退出官方订阅账号；现有模型配置不受影响。
internal suspend fun logoutSubscription(
    c: AppContainer, statusMsg: androidx.compose.runtime.MutableState<String>,
    isError: androidx.compose.runtime.MutableState<Boolean>,
) {
    c.subscription.logout()
    statusMsg.value = "已退出官方订阅账号（现有模型配置不受影响）。"; isError.value = false
}
