/*
 * Answers a listen-together exchange by running a normal reply for the conversation.
 */
package com.ixlavio.cleos.ai

internal suspend fun ChatRepository.listenTogetherReply(
    conversationId: Long,
) {
    reply(conversationId)
}
