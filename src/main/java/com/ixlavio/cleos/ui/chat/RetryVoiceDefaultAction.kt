/*
 * Voice retry counterpart of RetryVoiceAction that lets retryVoice use its own default second
 * argument.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

/** 语音重试回调,第二个参数取默认值。 */
internal class RetryVoiceDefaultAction(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        vm.retryVoice(m.id)
    }
}
