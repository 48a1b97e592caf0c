/*
 * Click callback that launches conversation selection on the container's appScope without awaiting
 * it, then navigates back.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.ConversationEntity
import kotlinx.coroutines.launch

/** 在应用作用域里选中会话，随即返回。 */
private class SelectAndBack(
    private val c: AppContainer,
    private val onBack: () -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() {
        c.appScope.launch { selectConversation(c, conv) }
        // Runs before the launched selection finishes.
        onBack()
    }
}
