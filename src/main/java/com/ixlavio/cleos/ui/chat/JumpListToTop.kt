package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** 不带动画，直接把列表跳到第一项。 */
internal suspend fun jumpListToTop(listState: LazyListState) = listState.scrollToItem(0)
