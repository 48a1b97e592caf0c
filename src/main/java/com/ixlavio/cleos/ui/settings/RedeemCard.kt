/*
 * Redeems the entered card through the subscription service while busy is raised; on success it
 * reloads the companion, clears the input and names the redeemed plan, otherwise it shows the
 * exception message.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

// 用卡密激活订阅。成功后重载当前 TA 并清空输入；失败时显示错误信息。
internal suspend fun redeemCard(
    c: AppContainer, vm: SettingsViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    cardInput: androidx.compose.runtime.MutableState<String>,
    statusMsg: androidx.compose.runtime.MutableState<String>,
) {
    // The error flag is reset first so an earlier failure isn't shown during the new attempt.
    busy.value = true; isError.value = false
    try {
        val res = c.subscription.redeemCard(cardInput.value)
        vm.reloadCompanion()
        // The input is cleared only after both calls succeed, so a failed card stays editable.
        cardInput.value = ""
        statusMsg.value = "激活成功！「${res.plan.name}」的对话与识图模型已自动配好。"
    } catch (e: Exception) { isError.value = true; statusMsg.value = e.message ?: "卡密激活失败" }
    finally { busy.value = false }
}
