package com.ixlavio.cleos.ai

import android.os.SystemClock
import com.ixlavio.cleos.data.AppSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Stream the sentences as they are written, and speak each one the moment it is ready. */
internal suspend fun Calls.speakPlayback(
    ringing: Job?,
    since: Long,
    player: CallPlayer,
    conversationId: Long,
    callId: Long,
    settings: AppSettings,
    name: String,
    instruction: String?,
    greeting: Boolean,
    said: StringBuilder,
    timing: CallTiming,
    whole: Ref.BooleanRef,
) = coroutineScope {
    val pieces = Channel<String>(Channel.UNLIMITED)
    // Capacity 1 keeps synthesis at most one finished piece ahead of playback.
    val sounds = Channel<Calls.Piece>(1)

    // Write the reply sentence by sentence.
    val writing = launch {
        // writeSpeech closes pieces even on failure or cancellation, so the reader of pieces
        // sees the end instead of waiting forever.
        writeSpeech(timing, this@speakPlayback, name, pieces, conversationId, callId, instruction.orEmpty(), greeting, since)
    }

    // Turn each sentence into sound while earlier ones are playing.
    launch { speakPieces(pieces, timing, sounds, this@speakPlayback, settings) }

    // Then play them in order, one at a time.
    var heardYet = false
    for (piece in sounds) {
        // Only the first sound is marked.
        if (!heardYet) {

            heardYet = true
            mark(since, "first sound ready")
        }

        // While the ring is still going, let it run until 1.8 s after the start,
        // then stop it and answer.
        if (ringing != null && ringing.isActive) {
            val speaksAt = since + 1800L
            val wait = speaksAt - SystemClock.elapsedRealtime()
            // A negative wait means the sound was ready after 1.8 s. For example, ready at 2.3 s
            // gives -500, which becomes 0.
            delay(wait.coerceAtLeast(0L))
            // The ring job finishes before the player is stopped, so nothing from it runs
            // afterwards.
            ringing.cancelAndJoin()
            player.stop()
            answered(callId)
        }

        _state.update {
            // An ended or cleared call is left as is, not brought back to Speaking.
            if (it == null || it.phase == CallPhase.Ended) it
            else it.copy(phase = CallPhase.Speaking, captions = it.captions.withCaption(piece.words, false))
        }
        CallSpeech.join(said, piece.words)

        val pcm = piece.pcm
        if (pcm != null) {
            timing.first(CallTimingStage.AUDIO_READY)
            timing.first(CallTimingStage.PLAYBACK_START)
            player.play(pcm, piece.rate)
        } else {
            // No sound: report why and hold the caption about as long as saying it would take.
            problem("这句没合成出声音：${piece.why}")
            // For example, 20 characters hold for 3200 ms. Under 10 characters, the 1500 ms floor
            // applies.
            delay((piece.words.length * 160).coerceAtLeast(1_500).toLong())
        }
    }

    writing.join()
    // This is reached only when every piece has played. Cancellation leaves it false.
    whole.element = true
}
