package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.SecretStore
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Speech-to-text on an OpenAI-style `/audio/transcriptions` endpoint, with the key stored for its address.
 * [prepare] goes over each request before it is sent, with that address.
 */
class Transcriber(
    private val http: OkHttpClient,
    private val secrets: SecretStore,
    private val prepare: suspend (Request, String) -> Request = { request, _ -> request },
) {
    suspend fun transcribe(baseUrl: String, model: String, file: File): String {
        val base = baseUrl.trim().trimEnd('/')
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            .addFormDataPart("file", file.name, file.asRequestBody("audio/${file.extension.ifBlank { "wav" }}".toMediaType()))
            .build()
        val request = Request.Builder().url("$base/audio/transcriptions")
            .header("Authorization", "Bearer ${secrets.key(base).orEmpty()}").post(body).build()
        return http.fetch(prepare(request, base)) { response ->
            if (!response.isSuccessful) throw SpeechException("http_${response.code}", "转写服务返回 ${response.code}")
            val text = response.body!!.string()
            runCatching { Json.parseToJsonElement(text).jsonObject["text"]?.jsonPrimitive?.content }.getOrNull() ?: text
        }.trim()
    }
}
