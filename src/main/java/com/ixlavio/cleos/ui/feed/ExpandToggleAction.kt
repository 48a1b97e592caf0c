/*
 * Flips the shared expanded flag between true and false on each call.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

internal class ExpandToggleAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
