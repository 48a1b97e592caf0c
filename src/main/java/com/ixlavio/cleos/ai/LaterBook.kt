package com.ixlavio.cleos.ai

/** Where Cleo writes in her own book. */
interface LaterBook {
  @Throws(ToolFailure::class)
  suspend fun note(companionId: Long, conversationId: Long, what: String, why: String, minutes: Int): String?
}
