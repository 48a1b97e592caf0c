/*
 * Effect cleanup result that reports immersive mode as off once the effect is disposed.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.DisposableEffectResult

private class ImmersiveDispose(private val onImmersiveChange: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = onImmersiveChange(false)
}
