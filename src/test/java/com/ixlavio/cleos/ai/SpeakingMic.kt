package com.ixlavio.cleos.ai

import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/** The microphone of a call under Robolectric: it hears quiet, then (once asked) one second of voice, then quiet again. */
class SpeakingMic {
    @Volatile private var speakFrom = Long.MAX_VALUE
    @Volatile private var at = 0L

    fun install() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 16L)
            for (i in 0 until size) {
                val t = at++ - speakFrom
                buffer[offset + i] = if (t in 0 until 16_000) (3000 * sin(t * 0.12)).toInt().toShort() else ((at * 7) % 17 - 8).toShort()
            }
            return size
        }
    })

    /** The voice starts half a second from now. */
    fun speak() { speakFrom = at + 8_000 }
}
