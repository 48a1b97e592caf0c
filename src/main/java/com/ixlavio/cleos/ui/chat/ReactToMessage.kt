package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.MessageEntity

/** Adds a reaction to a message in the shared [vm]. */
private class ReactToMessage(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
) : (String) -> Unit {
    /**
     * The argument is the reaction; only the message id goes along with it.
     */
    override fun invoke(it: String) = vm.react(m.id, it)
}
