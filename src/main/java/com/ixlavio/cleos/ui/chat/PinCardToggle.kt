/*
 * Forwards a pin or unpin request for the whole card object to the ViewModel.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.InteractiveCard

/** 钉住/取消卡片回调。 */
internal class PinCardToggle(
    private val vm: ChatViewModel,
    private val card: InteractiveCard,
) : () -> Unit {
    override fun invoke() {
        vm.togglePinCard(card)
    }
}
