package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** 以动画把列表滚到第一项。 */
internal suspend fun scrollListToTop(listState: LazyListState) = listState.animateScrollToItem(0)
