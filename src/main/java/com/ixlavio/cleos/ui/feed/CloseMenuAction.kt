/*
 * Closes the post menu by setting its shared open flag to false.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
