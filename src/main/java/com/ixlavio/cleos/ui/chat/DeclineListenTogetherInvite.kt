/*
 * Declines a listen-together invite by recording a false answer for this message through the
 * ViewModel.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

/** 一起听邀请:拒绝(写回即可)。 */
internal class DeclineListenTogetherInvite(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        vm.answerListenTogetherInvite(m.id, false)
    }
}
