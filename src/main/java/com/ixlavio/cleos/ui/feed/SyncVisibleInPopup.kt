/*
 * Copies the menu's open state into visibleInPopup.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

private fun syncVisibleInPopup(
    menu: MutableState<Boolean>,
    visibleInPopup: MutableState<Boolean>,
) {
    visibleInPopup.value = menu.value
}
