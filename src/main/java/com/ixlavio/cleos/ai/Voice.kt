package com.ixlavio.cleos.ai

import android.media.MediaMetadataRetriever
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageAudio
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

    /** A quarter second of silent WAV. */
    fun silence(): ByteArray = wavHeader(RATE / 2) + ByteArray(RATE / 2)

    /** Stores synthesized audio ([mime]) under [prefix] in [images], with its length. */
    suspend fun store(images: ImageStore, bytes: ByteArray, mime: String, prefix: String): MessageAudio = withContext(Dispatchers.IO) {
        val name = prefix + UUID.randomUUID().toString().replace("-", "") + "." + Speech.extension(mime)
        val file = images.file(name).apply { writeBytes(bytes) }
        val ms = if (bytes.size > 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF") {
            (bytes.size - 44) * 1000L / ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(28).coerceAtLeast(1)
        } else runCatching {
            MediaMetadataRetriever().run { try { setDataSource(file.path); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) } finally { release() } }
        }.getOrNull()?.toLongOrNull() ?: 0L
        MessageAudio(name, ms)
    }
}
