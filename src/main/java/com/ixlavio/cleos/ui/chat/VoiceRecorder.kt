package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.MicSource
import com.ixlavio.cleos.ai.PhoneMic
import com.ixlavio.cleos.ai.Voice
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs

/** Records the microphone into a 16 kHz mono 16-bit WAV file, at most [maxMs] long. */
class VoiceRecorder(private val mic: () -> MicSource = { PhoneMic() }, private val maxMs: Long = 60_000) {
    /** Loudness of the last frame, 0..1. */
    @Volatile var level = 0f
        private set
    @Volatile private var running = false
    private var thread: Thread? = null
    private var file: File? = null
    private var bytes = 0

    fun start(target: File): Boolean {
        cancel()
        val source = mic()
        if (!source.open()) return false
        file = target
        bytes = 0
        running = true
        thread = Thread {
            val limit = (maxMs * Voice.RATE / 1000 * 2).toInt()
            val buffer = ShortArray(Voice.RATE / 50)
            try {
                RandomAccessFile(target, "rw").use { out ->
                    out.setLength(0)
                    out.write(ByteArray(44))
                    while (running && bytes < limit) {
                        val n = source.read(buffer)
                        if (n < 0) break
                        val take = minOf(n, (limit - bytes) / 2)
                        val frame = ByteArray(take * 2)
                        var peak = 0
                        for (i in 0 until take) {
                            frame[i * 2] = buffer[i].toInt().toByte()
                            frame[i * 2 + 1] = (buffer[i].toInt() shr 8).toByte()
                            peak = maxOf(peak, abs(buffer[i].toInt()))
                        }
                        out.write(frame)
                        bytes += frame.size
                        level = peak / 32768f
                    }
                    out.seek(0)
                    out.write(Voice.wavHeader(bytes))
                }
            } finally {
                source.close()
            }
        }.apply { start() }
        return true
    }

    /** Ends the recording; the length in ms of what was kept, or null when nothing was recording. */
    fun stop(): Long? {
        val running = thread ?: return null
        this.running = false
        running.join()
        thread = null
        level = 0f
        return bytes * 1000L / (Voice.RATE * 2)
    }

    /** Ends the recording and deletes its file. */
    fun cancel() {
        if (stop() != null) file?.delete()
    }
}
