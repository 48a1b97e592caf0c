/*
 * Click callback that writes its single conversation into a shared nullable confirmation state.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.ConversationEntity

/** 把这条会话记为待确认项。 */
private class ConfirmConversationClick(
    private val conv: ConversationEntity,
    private val confirm: MutableState<ConversationEntity?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any item already pending.
        confirm.value = conv
    }
}
