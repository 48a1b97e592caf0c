/*
 * Animates the page back to offset zero, suspending until the scroll ends.
 */
package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.ScrollState

/** 滚到页面顶部。 */
suspend fun scrollToTop(pageScroll: ScrollState) {
    pageScroll.animateScrollTo(0)
}
