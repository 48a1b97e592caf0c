/*
 * Effect result whose disposal turns keepScreenOn off on the held view when the effect leaves.
 */
package com.ixlavio.cleos.ui.call

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
