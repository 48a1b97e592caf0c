package com.ixlavio.cleos.ai

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/** Plays the companion's speech and the ring tone of a call through one [AudioTrack] at a time. */
class CallPlayer {
    /** Loudness of what is playing now, 0..1. */
    @Volatile var level: Float = 0f
        private set

    /** While held (another app has the audio), nothing new is played. */
    @Volatile var held: Boolean = false

    @Volatile private var stopped = false
    private var track: AudioTrack? = null

    /** Stops what is playing; the play under way returns false. */
    fun stop() {
        stopped = true
        synchronized(this) { track?.let { runCatching { it.pause(); it.flush() } } }
        level = 0f
    }

    fun release() {
        stop()
        synchronized(this) { track?.release(); track = null }
    }

    /** Rings (a 1 s double tone, 2 s quiet) until cancelled. */
    suspend fun ring() {
        val tone = FloatArray(RING_RATE) { i ->
            val t = i.toDouble() / RING_RATE
            (0.12 * (sin(2 * PI * 440 * t) + sin(2 * PI * 480 * t))).toFloat()
        }
        while (coroutineContext.isActive) {
            play(tone, RING_RATE)
            delay(2_000)
        }
    }

    /** Plays mono [samples] at [rate]; true when all of them were played. */
    suspend fun play(samples: FloatArray, rate: Int): Boolean = withContext(Dispatchers.IO) {
        if (held) return@withContext false
        stopped = false
        val out = synchronized(this@CallPlayer) {
            track?.takeIf { it.sampleRate == rate } ?: run {
                track?.release()
                AudioTrack.Builder()
                    .setAudioAttributes(ATTRIBUTES)
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), rate))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build().also { track = it }
            }
        }
        out.play()
        var at = 0
        val chunk = rate / 20
        while (at < samples.size) {
            if (stopped || held || !coroutineContext.isActive) { level = 0f; return@withContext false }
            val n = minOf(chunk, samples.size - at)
            var peak = 0f
            val bytes = ByteArray(n * 2)
            for (i in 0 until n) {
                val v = samples[at + i].coerceIn(-1f, 1f)
                peak = maxOf(peak, abs(v))
                val s = (v * Short.MAX_VALUE).toInt()
                bytes[2 * i] = s.toByte()
                bytes[2 * i + 1] = (s shr 8).toByte()
            }
            level = peak
            // 16-bit little-endian PCM, written whole before the next chunk.
            val written = out.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
            if (written <= 0) { level = 0f; return@withContext false }
            at += n
        }
        level = 0f
        true
    }

    companion object {
        private const val RING_RATE = 16_000

        val ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
}
