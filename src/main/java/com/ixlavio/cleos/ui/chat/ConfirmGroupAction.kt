/*
 * A no-argument callback that, when invoked, puts its group into the shared confirmGroup state,
 * replacing any earlier value.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.db.ChatGroupEntity

internal class ConfirmGroupAction(
    private val group: ChatGroupEntity,
    private val confirmGroup: MutableState<ChatGroupEntity?>
) : () -> Unit {
    override fun invoke() {
        confirmGroup.value = group
    }
}
