/*
 * Starts selection from a menu: it replaces the selected set with only this message's id, then
 * turns selection mode on.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.MessageEntity

internal class StartSelectingFromMenuAction(
    private val message: MessageEntity,
    private val selected: MutableState<Set<Long>>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Earlier selections are discarded rather than added to.
        selected.value = setOf(message.id)
        selecting.value = true
    }
}
