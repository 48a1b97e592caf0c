package com.ixlavio.cleos.ai

/** Throws instead of silently advancing when local output stops before the whole buffer was written. */
internal class PlayPcm(private val audio: CallPlayer, private val pcm: Pcm) {
    suspend operator fun invoke() {
        // error throws IllegalStateException, which surfaces as a failed play step.
        if (!audio.play(pcm.samples, pcm.rate)) error("声音没有完整播放")
    }
}
