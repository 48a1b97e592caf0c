package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * This disposal result always switches immersive mode off when the effect is disposed.
 */
private class ChatTabImmersiveDispose(
        private val onImmersiveChange: (Boolean) -> Unit,
    ) : DisposableEffectResult {
        override fun dispose() {
            onImmersiveChange(false)   // leave immersive mode
        }
    }
