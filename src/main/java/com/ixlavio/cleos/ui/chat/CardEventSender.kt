/*
 * Adapts a card's event callback into a ViewModel call that tags each event string with the card's
 * title.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.InteractiveCard

/** 卡片事件发送回调(带卡片标题)。 */
internal class CardEventSender(
    private val vm: ChatViewModel,
    private val card: InteractiveCard,
) : (String) -> Unit {
    override fun invoke(event: String) {
        vm.sendCardEvent(card.title, event)
    }
}
