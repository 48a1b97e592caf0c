package com.ixlavio.cleos.ai

import kotlin.jvm.internal.Ref

/**
 * What she was still saying when the call ended is part of the conversation,
 * even though the caller never finished listening to it.
 */
internal suspend fun Calls.speakFinalLine(
    player: CallPlayer,
    said: StringBuilder,
    conversationId: Long,
    callId: Long,
    whole: Ref.BooleanRef,
) {
    player.stop()
    val line = said.toString().trim()
    // A blank reply, such as one cut off before any sentence, records no line.
    if (line.isNotEmpty()) {
        // A reply cut off before its end gets an ellipsis.
        val written = if (whole.element) line else "$line……"
        chat.callLine(conversationId, callId, "assistant", written)
    }
}
