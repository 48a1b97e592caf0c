/*
 * Turns each cleaned sentence from pieces into a sound piece for sounds, then closes sounds once
 * pieces is drained.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** speak()里把断好的句子逐句清理、合成成声音，送进sounds；句子读完后关闭sounds。 */
internal suspend fun CoroutineScope.speakPieces(
    pieces: Channel<String>,
    timing: CallTiming,
    sounds: Channel<Calls.Piece>,
    calls: Calls,
    settings: AppSettings,
) {
    for (it in pieces) {
        val words = CallSpeech.clean(it)
        // Skips sentences that clean down to nothing, so none of them is voiced.
        if (words.isEmpty()) continue
        timing.first(CallTimingStage.FIRST_SEGMENT)
        val piece = calls.voiced(settings, words, timing)
        sounds.send(piece)
    }
    sounds.close()
}
