package com.ixlavio.cleos.ai

/** A line is spoken when the owned output reports a complete write. */
internal class PlayStep(private val trace: GroupCallTrace, private val audio: CallPlayer) {
    suspend operator fun invoke(pcm: Pcm) {
        // The measured span lasts until play returns, so it covers the whole write.
        trace.measure(GroupCallStep.PLAY) { PlayPcm(audio, pcm)() }
    }
}
