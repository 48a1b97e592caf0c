/*
 * Replaces the selection with an activity row's ids, then enables selecting mode, skipping both
 * when ids are empty.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

internal class SelectActivityRowSecond(
    private val row: ChatRow,
    private val selectedDelegate: MutableState<Set<Long>>,
    private val selectingDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Any row that is not an Activity throws ClassCastException here.
        val r: ChatRow.Activity = row as ChatRow.Activity
        if (r.ids.isNotEmpty()) {
            selectedDelegate.value = r.ids
            selectingDelegate.value = true
        }
    }
}
