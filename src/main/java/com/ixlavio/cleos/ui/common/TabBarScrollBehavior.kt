/*
 * Wraps TabBarScrollPolicy so that its hidden result becomes Compose state: each call updates the
 * policy first, then copies hidden so that readers recompose.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TabBarScrollBehavior(
    thresholdPx: Float
) {
    private val policy = TabBarScrollPolicy(thresholdPx)
    var hidden by mutableStateOf(false)
        private set

    fun show() {
        policy.show()
        hidden = false
    }

    fun scroll(y: Float, atTop: Boolean) {
        policy.scroll(y, atTop)
        hidden = policy.hidden
    }
}
