package com.ixlavio.cleos.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import com.ixlavio.cleos.AppContainer

private class ChatTabPauseDispose(
                    private val scope: LifecycleResumePauseEffectScope,
                    private val shown: Long?,
                    private val container: AppContainer,
                ) : LifecyclePauseOrDisposeEffectResult {
                    override fun runPauseOrOnDisposeEffect() {
                        // Clears the on-screen chat only if it is still this one, so a chat shown
                        // later stays set.
                        if (shown != null && container.chatOnScreen == shown) container.chatOnScreen = null
                    }
                }
