/*
 * Flips the menu's open state on each call, from open to closed and back.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

internal class ToggleMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = !menu.value
    }
}
