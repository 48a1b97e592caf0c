package com.ixlavio.cleos.ai

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI 兼容 Chat Completions 接口的客户端。拉模型列表、探测地址都走这里。
 */
class ChatClient(
    private val http: OkHttpClient,
    private val json: Json,
    /** 发请求前最后加工一遍请求，第二个参数是接口的 baseUrl。 */
    private val prepare: suspend (Request, String) -> Request,
) {

    /**
     * 一次探测的结果，都是从同一趟通讯的返回里顺出来的，不另发请求。
     * @param ping 往返耗时，毫秒，至少为 1。
     * @param model 响应里报出的模型名。
     * @param hasThinking 回复消息里有没有非空的思考字段（reasoning_content 或 reasoning）。
     * @param finishReason 第一个 choice 的结束原因。
     */
    data class ProbeReport(
        val ping: Long,
        val model: String?,
        val hasThinking: Boolean,
        val finishReason: String?,
    )

    /**
     * 拿 /models 回来的模型 id，排好序，用户挑模型就拿这个列，省手填。
     */
    suspend fun models(endpoint: ApiEndpoint): List<String> = withContext(Dispatchers.IO) {
        atRightAddress(endpoint) { to ->
            val request = Request.Builder()
                .url(to.modelsUrl)
                .header("Authorization", "Bearer ${to.apiKey}")
                .get()
                .build()
            try {
                http.newCall(prepare(request, to.baseUrl)).execute().use { response ->
                    val s = response.body.string()
                    if (!response.isSuccessful) throw httpFailure(response.code, s)
                    val obj = runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull()
                        ?: throw ChatException("地址能连上，但回的不是 JSON，多半不是聊天接口。", isServiceError = true)
                    val data = obj["data"]?.jsonArray
                        ?: throw ChatException("这个地址没有给出模型列表。有的服务就是不提供，模型名直接填也能用。")
                    // Entries that are not objects or have no string id are dropped. The rest are
                    // sorted as plain strings.
                    data.mapNotNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull }.sorted()
                }
            } catch (e: IOException) {
                throw ChatException(describeNetworkError(e))
            }
        }
    }

    /**
     * 发一条最小的对话请求，看地址通不通，顺带量往返耗时、看回复里有没有思考字段。
     */
    suspend fun probeDetailed(endpoint: ApiEndpoint): ProbeReport? = withContext(Dispatchers.IO) {
        // Only set inside the block, so the function returns null if the block never completes a
        // parse.
        var result: ProbeReport? = null
        atRightAddress(endpoint) { to ->
            val started = System.currentTimeMillis()
            val request = Request.Builder()
                .url(to.chatUrl)
                .header("Authorization", "Bearer ${to.apiKey}")
                .post(probeBody(to.model).toString().toRequestBody(JSON_TYPE))
                .build()
            try {
                http.newCall(prepare(request, to.baseUrl)).execute().use { response ->
                    val ping = (System.currentTimeMillis() - started).coerceAtLeast(1L)
                    // The body is read before the status check so its text can go into the HTTP
                    // failure message.
                    val s = response.body.string()
                    if (!response.isSuccessful) throw httpFailure(response.code, s)
                    val obj = runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull()
                        ?: throw ChatException("地址能连上，但回的不是 JSON，多半不是聊天接口。", isServiceError = true)
                    val choices = obj["choices"]
                        ?: throw ChatException(notAChatReply(obj), null, true, saidBy(obj) != null)
                    // A "choices" that is not an array, or an empty one, gives null here instead
                    // of throwing, so the probe still reports ping and model.
                    val choice = runCatching { choices.jsonArray.firstOrNull()?.jsonObject }.getOrNull()
                    // If "message" is missing or not an object, hasThinking ends up false.
                    val message = runCatching { choice?.get("message")?.jsonObject }.getOrNull()
                    val hasThinking =
                        !message?.get("reasoning_content")?.jsonPrimitive?.contentOrNull.isNullOrBlank() ||
                            !message?.get("reasoning")?.jsonPrimitive?.contentOrNull.isNullOrBlank()
                    val finishReason = choice?.get("finish_reason")?.jsonPrimitive?.contentOrNull
                    val model = obj["model"]?.jsonPrimitive?.contentOrNull
                    result = ProbeReport(ping, model, hasThinking, finishReason)
                }
            } catch (e: IOException) {
                throw ChatException(describeNetworkError(e))
            }
        }
        result
    }
}

/** 探测用的最小请求体：一句话，只要一个 token。 */
internal fun probeBody(model: String) = buildJsonObject {
    put("model", model)
    put("messages", buildJsonArray { add(buildJsonObject {
        put("role", "user")
        put("content", "回复一个字：好")
    }) })
    // Without streaming, the reply is one JSON object that can be parsed in one go.
    put("stream", false)
    // One token is enough to show the address answers, and it keeps the probe small.
    put("max_tokens", 1)
}
