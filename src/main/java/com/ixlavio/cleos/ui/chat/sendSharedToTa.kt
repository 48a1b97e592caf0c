/*
 * Resolves the target Ta's conversation, switches the view model to that Ta, sends the text and
 * then increments the sent counter.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableIntState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity

/** 把这笔交给指定的 Ta。 */
suspend fun sendSharedToTa(
    c: AppContainer,
    targetTa: CompanionEntity,
    vm: ChatViewModel,
    shareText: String,
    sentCount: MutableIntState,
) {
    val targetConv = c.chat.resolveConversation(null, targetTa.id)
    vm.switchTo(targetTa.id)
    c.chat.send(targetConv, shareText)
    sentCount.intValue += 1
}
