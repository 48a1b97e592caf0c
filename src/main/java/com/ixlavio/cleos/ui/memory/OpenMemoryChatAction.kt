/*
 * Jumps to a message's chat: sets the view model's companion as current, shows the message, opens
 * its conversation, then calls onFound.
 */
package com.ixlavio.cleos.ui.memory

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.data.db.MessageEntity

internal suspend fun openMemoryChat(container: AppContainer, vm: MemoryEditViewModel, message: MessageEntity, onFound: () -> Unit) {
  container.settings.setCurrentCompanion(vm.companionId)
  container.chat.show(message)
  container.opening.value = Opening.Chat(message.conversationId)
  onFound()
}
