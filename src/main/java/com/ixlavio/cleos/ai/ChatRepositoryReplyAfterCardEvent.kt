/*
 * Hands the conversation id straight to reply, adding no other steps.
 */
package com.ixlavio.cleos.ai

internal suspend fun ChatRepository.replyAfterCardEvent(conversationId: Long) {
    reply(conversationId)
}
