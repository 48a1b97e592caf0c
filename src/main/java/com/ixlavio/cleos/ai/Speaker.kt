package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.SecretStore
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Text-to-speech on the platform the settings name (OpenAI-style `/audio/speech`, ElevenLabs' own form).
 * [prepare] goes over each request before it is sent, with the platform's address.
 */
class Speaker(
    private val http: OkHttpClient,
    private val secrets: SecretStore,
    private val prepare: suspend (Request, String) -> Request = { request, _ -> request },
) {
    /** The audio bytes and their MIME type. */
    suspend fun sound(voice: AppSettings, text: String): Pair<ByteArray, String> {
        val service = Speech.service(voice) ?: throw SpeechException("not_ready", "没有选声音平台")
        val base = Speech.keyAddress(voice, service).trim().trimEnd('/')
        val key = secrets.key(base)?.takeIf { it.isNotBlank() } ?: throw SpeechException("no_key", "请先配置声音平台的 Key")
        val request = if (service == VoiceService.ElevenLabs) {
            Request.Builder().url("$base/text-to-speech/${voice.elevenVoice}")
                .header("xi-api-key", key).header("Accept", "audio/mpeg")
                .post(buildJsonObject {
                    put("text", text)
                    put("model_id", voice.elevenModel.ifBlank { "eleven_multilingual_v2" })
                }.toString().toRequestBody(JSON))
                .build()
        } else {
            Request.Builder().url("$base/audio/speech").header("Authorization", "Bearer $key")
                .post(buildJsonObject {
                    put("model", model(voice, service))
                    put("input", text)
                    val spoken = if (service == VoiceService.Other) voice.speechVoice else Speech.voice(voice, service)
                    if (spoken.isNotBlank()) put("voice", spoken)
                    put("response_format", "mp3")
                }.toString().toRequestBody(JSON))
                .build()
        }
        return call(request, base) { response ->
            if (!response.isSuccessful) throw SpeechException("http_${response.code}", "声音平台返回 ${response.code}")
            val mime = response.header("Content-Type").orEmpty().substringBefore(';').trim()
            val bytes = response.body!!.bytes()
            if (bytes.isEmpty()) throw SpeechException("empty_audio", "声音平台没有返回声音")
            if (!mime.startsWith("audio/") && mime != "application/octet-stream") throw SpeechException("not_audio", "声音平台返回的不是声音")
            bytes to mime.takeIf { it.startsWith("audio/") }.orEmpty().ifBlank { "audio/mpeg" }
        }
    }

    /** Synthesizes [text] into a file in [dir]; the same voice and text reuse the file made before. */
    suspend fun reading(settings: AppSettings, text: String, dir: File): File {
        val service = Speech.service(settings) ?: throw SpeechException("not_ready", "没有选声音平台")
        val id = listOf(service.key, Speech.readKey(settings, service, ""), model(settings, service),
            Speech.voice(settings, service), settings.speechVoice, text).joinToString("\u0000")
        val name = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        dir.mkdirs()
        dir.listFiles { f -> f.name.startsWith("read_$name.") && !f.name.endsWith(".part") }?.firstOrNull()?.let { return it }
        val (bytes, mime) = sound(settings, text)
        val file = File(dir, "read_$name.${Speech.extension(mime)}")
        val part = File(dir, "${file.name}.part")
        part.writeBytes(bytes)
        part.renameTo(file)
        return file
    }

    /** The voices the platform lists for this account. */
    suspend fun voices(settings: AppSettings, service: VoiceService): List<VoiceOption> {
        val base = Speech.keyAddress(settings, service).trim().trimEnd('/')
        val key = secrets.key(base).orEmpty()
        val request = Request.Builder().url("$base/voices").get().apply {
            if (service == VoiceService.ElevenLabs) header("xi-api-key", key) else header("Authorization", "Bearer $key")
        }.build()
        return call(request, base) { response ->
            if (!response.isSuccessful) throw SpeechException("http_${response.code}", "声音平台返回 ${response.code}")
            val root = Json.parseToJsonElement(response.body!!.string()).jsonObject
            val items = (root["voices"] ?: root["data"]) as? JsonArray ?: JsonArray(emptyList())
            items.mapNotNull { item ->
                val o = item as? JsonObject ?: return@mapNotNull null
                val id = listOf("voice_id", "id", "uri").firstNotNullOfOrNull { o[it]?.jsonPrimitive?.content } ?: return@mapNotNull null
                VoiceOption(id, o["name"]?.jsonPrimitive?.content ?: id)
            }
        }
    }

    private fun model(settings: AppSettings, service: VoiceService): String = when (service) {
        VoiceService.OpenAI -> "gpt-4o-mini-tts"
        VoiceService.SiliconFlow -> "FunAudioLLM/CosyVoice2-0.5B"
        VoiceService.MiniMax -> "speech-02-hd"
        else -> settings.speechModel
    }

    private suspend fun <T> call(request: Request, base: String, read: (okhttp3.Response) -> T): T = try {
        http.fetch(prepare(request, base), read)
    } catch (e: SocketTimeoutException) {
        throw SpeechException("network_timeout", "声音平台没有及时回应")
    } catch (e: SpeechException) {
        throw e
    } catch (e: IOException) {
        throw SpeechException("network_${e.javaClass.simpleName.lowercase()}", e.message ?: "网络错误")
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
