package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.coroutines.flow.update

/** Synthesizes one line of text and decodes it to PCM. */
internal class SpeakPipeline(
    private val calls: GroupCalls,
    private val trace: GroupCallTrace,
    private val slot: GroupMessageEntity,
    private val voice: AppSettings
) {
    /**
     * Returns decoded PCM, and any synthesis or decode failure propagates to the caller.
     */
    suspend operator fun invoke(text: String): Pcm {
        // Only touches the state while this slot's speaker is still thinking.
        calls._state.update { call ->
            if (call?.phase != CallPhase.Thinking || call.speakerId != slot.speakerId) call
            else call.copy(preparingVoice = true)
        }
        // Each stage is timed separately, and decoding needs the MIME type that comes back with
        // the audio.
        val (bytes, mime) = trace.measure(GroupCallStep.SYNTHESIZE) { SoundSynthesis(calls, voice, text)() }
        return trace.measure(GroupCallStep.DECODE) { DecodeOnIo(calls, mime, bytes)() }
    }
}
