/*
 * Asks the chat for a reply and marks the first token for timing. It cuts each incoming segment
 * into whole sentences and pushes them into pieces with trySend.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref

/** 交给MODEL计时的那段：向模型要回复，边收边断句，把整句送进pieces。
 *
 *  第一段文字到达时记一次"first words written"。
 */
internal suspend fun writeReply(
    calls: Calls,
    conversationId: Long,
    callId: Long,
    instruction: String,
    greeting: Boolean,
    timing: CallTiming,
    first: Ref.BooleanRef,
    cut: Sentences,
    since: Long,
    pieces: Channel<String>,
): String = calls.chat.callReply(
    conversationId = conversationId,
    callId = callId,
    instruction = instruction,
    greeting = greeting,
    onToken = { timing.first(CallTimingStage.FIRST_TEXT) },
    onSegment = {
        if (first.element) {
            // first is a shared Ref, so the mark fires only on the first segment, and the caller
            // can see that it has fired.
            first.element = false
            Calls.speakMark(since, "first words written")
        }
        for (piece in cut.add(it)) pieces.trySend(piece)
    },
)
