package com.ixlavio.cleos.ai

/**
 * True when the conversation can take a post-call follow-up reply: it is
 * not typing, no call is running for it, and its send-state is unchanged
 * since [seenBefore].
 */
private suspend fun ChatRepository.shouldFollowUp(id: Long, seenBefore: Long?): Boolean =
    !isTyping(id) && calling != id && synchronized(lock) { sends[id] == seenBefore }
