package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.InteractiveCards

/** Rewrites an interactive card's `state` in place, keeping the message id.
 *  No-op for a missing or non-card message or an unchanged state. */
internal suspend fun updateCardState(repository: ChatRepository, messageId: Long, cleanState: String) {
    val entity = repository.db.messages().get(messageId) ?: return
    val card = InteractiveCards.decode(entity.content) ?: return
    // An unchanged state skips the write entirely.
    if (card.stateJson == cleanState) return
    // The row is rewritten under the same id, so anything that refers to the message stays valid.
    repository.db.messages().setContent(entity.id, InteractiveCards.encode(card.copy(stateJson = cleanState)))
}
