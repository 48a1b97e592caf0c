package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.ChatRepository

/** Passes the user's answer to an ask on to [vm]. */
internal class AnswerAskHandler(
    private val vm: ChatViewModel,
) : (ChatRepository.Answer) -> Unit {
    /**
     * No message is captured; the answer is passed on unchanged.
     */
    override fun invoke(answer: ChatRepository.Answer) = vm.answerAsk(answer)
}
