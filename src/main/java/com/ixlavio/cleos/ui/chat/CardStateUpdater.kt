/*
 * Turns a card's state callback into a ViewModel write keyed by both the owning message id and the
 * card id, passing the state JSON unchanged.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.db.MessageEntity

/** 卡片状态回写回调。 */
internal class CardStateUpdater(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
    private val card: InteractiveCard,
) : (String) -> Unit {
    override fun invoke(stateJson: String) {
        vm.updateCardState(m.id, card.id, stateJson)
    }
}
