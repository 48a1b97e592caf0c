/*
 * Toggles this message's id in the shared selected set through toggleSelected, the same helper a
 * tap uses in selection mode.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.MessageEntity

internal class ToggleFavoriteAction(
    private val message: MessageEntity,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        toggleSelected(selected, message.id)
    }
}
