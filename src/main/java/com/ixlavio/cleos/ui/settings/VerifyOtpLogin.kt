/*
 * Logs in with the email and one-time code after applying a changed hub URL. It then reloads
 * companion state and picks a status message by whether the returned plan is active.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.SubscriptionState

private suspend fun verifyOtpLogin(
    container: AppContainer,
    vm: SettingsViewModel,
    emailInput: MutableState<String>,
    hubUrlInput: MutableState<String>,
    subState: State<SubscriptionState>,
    otpInput: MutableState<String>,
    setBusy: MutableState<Boolean>,
    setStatusMsg: MutableState<String>,
    setIsError: MutableState<Boolean>,
) {
    setBusy.value = true
    setIsError.value = false
    try {
        // This is the same guard as when sending the code: only a non-blank URL that differs from
        // the stored hubUrl is written.
        if (hubUrlInput.value.isNotBlank() && hubUrlInput.value != subState.value.hubUrl) {
            container.subscription.setHubUrl(hubUrlInput.value)
        }
        val res = container.subscription.verifyLogin(emailInput.value, otpInput.value)
        vm.reloadCompanion()
        // The code field is cleared only on success, so after a failure the typed code stays in
        // the field.
        otpInput.value = ""
        // An active plan gets a message naming res.plan.name; otherwise the message points to
        // entering a card key or buying.
        setStatusMsg.value = if (res.plan.active) {
            "登录成功！已自动配置「${res.plan.name}」的对话与识图模型。"
        } else {
            "登录成功！请在下方输入卡密，或前往官网购买后激活。"
        }
    } catch (e: Exception) {
        setIsError.value = true
        setStatusMsg.value = e.message ?: "登录失败"
    } finally {
        setBusy.value = false
    }
}
