/*
 * Keeps showMenu true while menu is open; once menu closes, waits 160 ms before hiding, so
 * showMenu lags behind menu.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideMenuAfterDelay(
    menu: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
) {
    if (menu.value) {
        showMenu.value = true
        return
    }
    if (showMenu.value) {
        delay(160)
        showMenu.value = false
    }
}
