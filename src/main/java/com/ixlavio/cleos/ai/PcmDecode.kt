package com.ixlavio.cleos.ai

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Owns the temporary speech file around decoding. */
internal class PcmDecode(
    private val calls: GroupCalls, private val mime: String, private val bytes: ByteArray
) {
    suspend operator fun invoke(scope: CoroutineScope): Pcm {
        // Captured once so the decode callback can stop when this coroutine is cancelled.
        val decoding = scope.coroutineContext
        calls.dir.mkdirs()
        // The file only lives for the duration of the decode and is removed afterwards.
        val file = File(calls.dir, "say_${System.nanoTime()}.${Speech.extension(mime)}")
        try {
            file.writeBytes(bytes)
            return Pcm.mono(file) { decoding.ensureActive() }
        } finally {
            // Also runs when writing or decoding throws or is cancelled.
            file.delete()
        }
    }
}
