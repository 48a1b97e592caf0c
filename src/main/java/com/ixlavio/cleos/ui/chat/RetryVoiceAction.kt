/*
 * Retries voice for one message; it is the explicit-false variant of RetryVoiceDefaultAction.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

/** 语音重试回调,第二个参数传 false。 */
internal class RetryVoiceAction(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        vm.retryVoice(m.id, false)
    }
}
