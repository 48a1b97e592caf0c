/*
 * Switches the current companion's subscription chat model by id, reloads the companion, and
 * reports success naming the model label.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.SubscriptionChatModel

// 为当前 TA 切换订阅对话模型，完成后重载并提示。
internal suspend fun switchCompanionModel(
    c: AppContainer, vm: SettingsViewModel, m: SubscriptionChatModel,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    statusMsg: androidx.compose.runtime.MutableState<String>,
) {
    c.subscription.switchCompanionChatModel(vm.companionId, m.id)
    vm.reloadCompanion(); isError.value = false
    // A blank aiName is replaced by a generic placeholder in the message.
    statusMsg.value = "已为「${vm.aiName.ifBlank { "当前 TA" }}」切换到「${m.label}」。"
}
