package com.ixlavio.cleos.ai

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The WAV container the calls send to speech-to-text: 16 kHz mono 16-bit PCM. */
object Voice {
    const val RATE = 16_000

    /** The 44-byte RIFF header for [dataBytes] bytes of PCM that follow it. */
    fun wavHeader(dataBytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray(Charsets.US_ASCII)); putInt(36 + dataBytes)
        put("WAVE".toByteArray(Charsets.US_ASCII))
        put("fmt ".toByteArray(Charsets.US_ASCII)); putInt(16)
        putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray(Charsets.US_ASCII)); putInt(dataBytes)
    }.array()
}
