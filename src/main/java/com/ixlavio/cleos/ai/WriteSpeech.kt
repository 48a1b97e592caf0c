/*
 * Runs the model reply under the MODEL timing stage and cuts segments into sentences for pieces.
 * When the reply completes, it flushes the unfinished tail. A model error is reported through
 * calls.problem, and a cancellation is rethrown.
 */
package com.ixlavio.cleos.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** speak()里写字的那一路：计时调用模型，断好的句子送进pieces，最后补上剩下的半句。
 *
 *  无论成败，结束时都关闭pieces。
 */
internal suspend fun CoroutineScope.writeSpeech(
    timing: CallTiming,
    calls: Calls,
    name: String,
    pieces: Channel<String>,
    conversationId: Long,
    callId: Long,
    instruction: String,
    greeting: Boolean,
    since: Long,
) {
    val cut = Sentences()
    var first = true
    try {
        timing.measure(CallTimingStage.MODEL) {
            calls.chat.callReply(
                conversationId = conversationId,
                callId = callId,
                instruction = instruction,
                greeting = greeting,
                onToken = { timing.first(CallTimingStage.FIRST_TEXT) },
                onSegment = {
                    if (first) {
                        first = false
                        Calls.speakMark(since, "first words written")
                    }
                    for (piece in cut.add(it)) pieces.trySend(piece)
                },
            )
        }.also { cut.end()?.let { pieces.trySend(it) } }
    } catch (ce: CancellationException) {
        // Rethrows cancellation so the coroutine stops instead of reporting it as a problem.
        throw ce
    } catch (t: Exception) {
        // 模型出错时只报告原因的第一行。
        val why = t.message ?: t.javaClass.simpleName
        calls.problem("${name}那边没声音了：${why.lineSequence().first()}")
    } finally {
        // Closes pieces on success, error or cancellation, so a for loop reading it, as in
        // speakPieces, always ends.
        pieces.close()
    }
}
