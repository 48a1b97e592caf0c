package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

/** Calls the configured TTS core and keeps audio plus MIME as one immutable unit. */
internal class SoundSynthesis(
    private val calls: GroupCalls, private val voice: AppSettings, private val text: String
) {
    /**
     * The first element is the audio bytes, the second their MIME type.
     */
    suspend operator fun invoke(): Pair<ByteArray, String> =
        calls.speaker.sound(voice, text)
}
