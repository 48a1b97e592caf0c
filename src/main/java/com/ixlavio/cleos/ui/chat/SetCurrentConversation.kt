/*
 * Creates a new conversation for companion t, then stores the value returned by newConversation as
 * the current conversation in settings.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity

suspend fun setCurrentConversationFor(c: AppContainer, t: CompanionEntity) {
    c.settings.setCurrentConversation(c.chat.newConversation(t.id))
}
