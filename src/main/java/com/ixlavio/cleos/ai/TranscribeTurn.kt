package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

/**
 * The one call turn's first step: transcribe what the microphone caught. Logs the audio length and
 * measures the transcription under [GroupCallStep.TRANSCRIBE].
 */
internal class TranscribeTurn(
    private val spoken: MicHeard?, private val trace: GroupCallTrace,
    private val calls: GroupCalls, private val common: AppSettings,
) {
    suspend operator fun invoke(): String {
        // Throws when spoken is null, and the cast throws unless the turn Ended.
        val heard = requireNotNull(spoken).heard as TurnDetector.Ended
        // 32000 samples log as 2000 ms.
        val pcm = heard.pcm
        // Audio length in milliseconds at 16 kHz.
        trace.audio(pcm.size * 1000L / Voice.RATE)
        // Only transcription is timed, not the cast or audio log.
        return trace.measure(GroupCallStep.TRANSCRIBE) {
            TranscribeCall(calls, pcm, common)()
        }
    }
}
