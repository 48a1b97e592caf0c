/*
 * Looks up the companion's conversation, then sends a pinned card's event text there, in that
 * order.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.PinnedCard
import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * 置顶卡片上的用户操作回传伴侣：找到与伴侣的会话，把事件文本发过去。
 */
suspend fun sendCardEvent(container: AppContainer, ta: CompanionEntity, pinned: PinnedCard, event: String) {
    // The first argument is null, so only ta.id drives this lookup.
    val convId = container.chat.resolveConversation(null, ta.id)
    // The card is named here only by its title.
    container.chat.sendInteractiveCardEvent(convId, pinned.title, event)
}
