/*
 * Runs MediaExtractor and a MediaCodec decoder in one loop. Each pass queues at most one
 * compressed sample, then drains at most one output buffer, averaging each frame's channels into a
 * growing float array. Rate, channel count and float-versus-16-bit output start from the track
 * format and are replaced when the codec reports its real output format. The loop returns only on
 * an output buffer flagged end-of-stream. It throws on the 20-second deadline, from checkActive,
 * or on codec errors, and in every case the codec and extractor are released.
 */
package com.ixlavio.cleos.ai

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder

/** Decodes the first audio track of a file into mono float PCM. */
class Pcm(
    val samples: FloatArray,
    val rate: Int,
) {
    companion object {
        private const val LIMIT_MS = 20_000L

        fun mono(file: File, checkActive: () -> Unit = {}): Pcm {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.path)
                val index = (0 until extractor.trackCount)
                    .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                    ?: error("no audio in it")
                extractor.selectTrack(index)
                val format = extractor.getTrackFormat(index)
                var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var floatOutput = false
                // The initial capacity holds four seconds of mono samples, for example 176400
                // floats at 44100 Hz. add() doubles it whenever it fills.
                var buffer = FloatArray(rate * 4)
                var count = 0
                fun add(value: Float) {
                    if (count == buffer.size) buffer = buffer.copyOf(buffer.size * 2)
                    buffer[count++] = value
                }
                val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()
                    val info = MediaCodec.BufferInfo()
                    var inputEnded = false
                    val deadline = System.currentTimeMillis() + LIMIT_MS
                    while (true) {
                        // The deadline covers the whole decode rather than each step, and check
                        // throws IllegalStateException once it passes.
                        check(System.currentTimeMillis() < deadline) { "the decoder took too long" }
                        // Any exception from checkActive leaves the loop and runs both finally
                        // blocks, so the caller can cancel between steps and between frames.
                        checkActive()
                        if (!inputEnded) {
                            val input = codec.dequeueInputBuffer(10_000L)
                            if (input >= 0) {
                                val buffer = codec.getInputBuffer(input)!!
                                val size = extractor.readSampleData(buffer, 0)
                                // A negative size means the extractor has no more samples. An
                                // empty buffer with the end-of-stream flag tells the decoder to
                                // flush, and afterwards only output is drained.
                                if (size < 0) {
                                    codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputEnded = true
                                } else {
                                    codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        // Negative codes other than a format change, such as try-again-later,
                        // match no branch and simply start the next pass.
                        when (val output = codec.dequeueOutputBuffer(info, 10_000L)) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val actual = codec.outputFormat
                                rate = actual.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                channels = actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                // Output without a PCM encoding key is treated as 16-bit integer
                                // samples.
                                floatOutput = actual.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                    actual.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                            }
                            in 0..Int.MAX_VALUE -> {
                                val bytes = codec.getOutputBuffer(output)!!.order(ByteOrder.LITTLE_ENDIAN)
                                bytes.position(info.offset)
                                bytes.limit(info.offset + info.size)
                                if (floatOutput) {
                                    val floats = bytes.asFloatBuffer()
                                    while (floats.remaining() >= channels) {
                                        checkActive()
                                        var sum = 0f
                                        repeat(channels) { sum += floats.get() }
                                        // Each frame averages its channels; for example, stereo
                                        // 0.5 and -0.25 gives 0.125. Leftover values shorter than
                                        // a full frame are dropped.
                                        add(sum / channels)
                                    }
                                } else {
                                    val shorts = bytes.asShortBuffer()
                                    while (shorts.remaining() >= channels) {
                                        checkActive()
                                        var sum = 0f
                                        // Dividing by 32768 maps 16-bit samples into the range -1
                                        // to just under 1.
                                        repeat(channels) { sum += shorts.get() / 32768f }
                                        add(sum / channels)
                                    }
                                }
                                codec.releaseOutputBuffer(output, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                    // Only this flag ends decoding. The array is trimmed to the
                                    // samples actually written, and the rate is the one last
                                    // reported by the codec.
                                    return Pcm(buffer.copyOf(count), rate)
                                }
                            }
                        }
                    }
                } finally {
                    // stop may throw, for example if start never ran, so it is wrapped in
                    // runCatching to ensure release still happens.
                    runCatching { codec.stop() }
                    codec.release()
                }
            } finally {
                extractor.release()
            }
        }
    }
}
