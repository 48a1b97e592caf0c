package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

/** Toggles an activity row's ids in or out of the selection as a unit. */
private class ToggleRowSelection(
    private val row: ChatRow.Activity,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        val ids = row.ids
        // Only a fully selected row is removed; a partly selected one gets all its ids added.
        val all = selected.value.containsAll(ids)
        selected.value = if (all) selected.value - ids else selected.value + ids
    }
}
