package com.ixlavio.cleos.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the synthesized audio on `Dispatchers.IO`. */
internal class DecodeOnIo(private val calls: GroupCalls, private val mime: String, private val bytes: ByteArray) {
    /**
     * File writing and decoding run off the caller's dispatcher, and cancelling the caller cancels
     * them too.
     */
    suspend operator fun invoke(): Pcm = withContext(Dispatchers.IO) {
        // The decoder checks this context for cancellation while it runs.
        PcmDecode(calls, mime, bytes)(this)
    }
}
