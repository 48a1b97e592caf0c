package com.ixlavio.cleos.ai

import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Replays a 16 kHz mono 16-bit WAV file (the 44-byte header is skipped) instead of
 * opening a real mic, throttled to real time. After [open] playback sits at the end
 * until [rewind] is called; past the end of the file it yields quiet noise (±8 on the
 * 16-bit scale).
 */
internal class PretendMic(private val file: File) : MicSource {
    private var samples: ShortArray = ShortArray(0)
    private var at = 0
    private var next = 0L

    override fun open(): Boolean {
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
        if (bytes.size <= 44) return false // nothing past the 44-byte WAV header
        // asShortBuffer drops an odd trailing byte, so 101 data bytes give 50 samples.
        samples = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer().let { ShortArray(it.remaining()).also(it::get) }
        // Start at the end so reads give only noise until rewind.
        at = samples.size
        return true
    }

    override fun rewind() { at = 0 }

    override fun read(buffer: ShortArray): Int {
        // Pace it to what the real mic would have given us, sample for sample.
        val now = SystemClock.elapsedRealtime()
        if (next == 0L) next = now
        // At 16 kHz a 1600-sample buffer adds 100 ms. Integer division truncates, so 100 samples
        // add 6 ms, not 6.25.
        next += buffer.size * 1000L / Voice.RATE
        if (next > now) Thread.sleep(next - now)
        for (i in buffer.indices) buffer[i] = if (at < samples.size) samples[at++] else (Math.random() * 16 - 8).toInt().toShort()
        return buffer.size
    }

    override fun close() { }
}
