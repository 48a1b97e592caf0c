/*
 * Passes the user's grant or refusal for a secret message to the ViewModel, keyed by message id.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

/** 秘密消息确认回调。 */
internal class SecretAnswerHandler(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
) : (Boolean) -> Unit {
    override fun invoke(grant: Boolean) {
        vm.answerSecret(m.id, grant)
    }
}
