/*
 * Forwards the conversation id unchanged to reply; nothing else runs here.
 */
package com.ixlavio.cleos.ai

internal suspend fun ChatRepository.replyAfterUserMessage(conversationId: Long) {
    reply(conversationId)
}
