/*
 * Pointer handler that closes both the drawer and the extras menu on any press while either one is
 * open.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 侧栏或菜单开着时,在 Initial pass 上等到任意按下(不要求未消费),就把两者都关掉。 */
internal class DismissOverlayPointerHandler(
    private val drawerOpen: MutableState<Boolean>,
    private val extrasOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This is checked once when the handler starts, so if both are closed it listens for
        // nothing until it is started again.
        if (!drawerOpen.value && !extrasOpen.value) return
        awaitEachGesture {
            // The Initial pass with requireUnconsumed false sees each press before children do,
            // and the press is left unconsumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            drawerOpen.value = false
            extrasOpen.value = false
        }
    }
}
