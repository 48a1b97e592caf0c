/*
 * Reads the scroll flag once per call without waiting, so it acts only on the state at that
 * moment.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * 列表正在滚动且表情抽屉或扩展面板开着时，把两者都收起。
 */
internal suspend fun closeOverlaysOnScroll(
    listState: LazyListState,
    drawerOpen: MutableState<Boolean>,
    extrasOpen: MutableState<Boolean>,
) {
    // Both flags are cleared even if only one was open.
    if (listState.isScrollInProgress && (drawerOpen.value || extrasOpen.value)) {
        drawerOpen.value = false
        extrasOpen.value = false
    }
}
