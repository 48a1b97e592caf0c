/*
 * Requests a login code for the entered email. When the entered hub URL differs from the stored
 * one, it is written first, and a cooldown of 60 starts after a successful send.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.SubscriptionState

private suspend fun sendVerificationCode(
    container: AppContainer,
    emailInput: MutableState<String>,
    hubUrlInput: MutableState<String>,
    subState: State<SubscriptionState>,
    setBusy: MutableState<Boolean>,
    setCooldown: MutableIntState,
    setStatusMsg: MutableState<String>,
    setIsError: MutableState<Boolean>,
) {
    setBusy.value = true
    setIsError.value = false
    try {
        // A blank entry, or one equal to subState's hubUrl, skips the write, so an unchanged URL
        // makes no setHubUrl call.
        if (hubUrlInput.value.isNotBlank() && hubUrlInput.value != subState.value.hubUrl) {
            container.subscription.setHubUrl(hubUrlInput.value)
        }
        container.subscription.sendCode(emailInput.value)
        // This is set only after sendCode returns, so a failed send leaves the cooldown untouched.
        setCooldown.intValue = 60
        setStatusMsg.value = "验证码已发送，请查收邮箱（注意看垃圾箱）。"
    } catch (e: Exception) {
        setIsError.value = true
        setStatusMsg.value = e.message ?: "验证码发送失败"
    } finally {
        // Busy is cleared here on both success and failure.
        setBusy.value = false
    }
}
