package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.db.MessageEntity

/** Retries [m], reporting anything that goes wrong as the voice hint. */
private class RetryMessageAction(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
    private val voiceHint: MutableState<String?>,
) : () -> Unit {
    /**
     * Problems reported for this retry overwrite voiceHint; null ones are ignored.
     */
    override fun invoke() = vm.retry(m.id, ShowProblemHandler(voiceHint))
}
