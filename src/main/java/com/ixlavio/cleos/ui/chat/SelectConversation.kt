/*
 * Only the conversation's id reaches settings; the entity's other fields are ignored.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.ConversationEntity

/** 把这条会话设为当前会话。 */
internal suspend fun selectConversation(c: AppContainer, conv: ConversationEntity) {
    c.settings.setCurrentConversation(conv.id)
}
