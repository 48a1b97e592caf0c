/*
 * Talks to OpenAI-compatible chat services: it lists model ids with a GET on the models address,
 * and it probes the chat address with a one-token chat request. Both calls run on the IO
 * dispatcher inside atRightAddress, which runs them a second time at the endpoint's versioned
 * address if the first failure marks a wrong path. Every request goes through prepare, with the
 * base URL, just before it is sent. A non-2xx reply becomes a ChatException built by httpFailure,
 * and a network IOException becomes a ChatException carrying describeNetworkError's plain-language
 * text.
 */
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
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI 兼容 Chat Completions 接口的客户端。拉模型列表、探测地址都走这里。
 */
class ChatClient(
    internal val http: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** 发请求前最后加工一遍请求，第二个参数是接口的 baseUrl。 */
    internal val prepare: suspend (Request, String) -> Request = { request, _ -> request },
    /** 诊断记录（只有请求结构与结果类别）。 */
    val diagnostic: (String) -> Unit = {},
) {
    /** 拒绝过关思考 / stream_options / 采样参数的 `chatUrl|model`，之后的请求不再带。 */
    internal val refusesOff: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    internal val refusesUsage: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    internal val refusesSampling: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    companion object {
        val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        /** 表示"请求里有它不认的东西"的状态码。 */
        val REFUSED: Set<Int> = setOf(400, 422)
    }

    /**
     * 一次探测的结果，都是从同一趟通讯的返回里顺出来的，不另发请求。
     * @param ping 往返耗时，毫秒，至少为 1。
     * @param model 响应里报出的模型名。
     * @param hasThinking 回复消息里有没有非空的思考字段（reasoning_content 或 reasoning）。
     * @param finishReason 第一个 choice 的结束原因。
     */
    data class ProbeReport(
        val ping: Long,
        val model: String? = null,
        val hasThinking: Boolean = false,
        val finishReason: String? = null,
    )

    /**
     * 拿 /models 回来的模型 id，排好序，用户挑模型就拿这个列，省手填。
     */
    suspend fun models(endpoint: ApiEndpoint): List<String> = withContext(Dispatchers.IO) {
        /**
         * Inside the block, use `to` rather than endpoint, so that a retry really goes to the
         * versioned address.
         */
        atRightAddress(endpoint) { to ->
            val request = Request.Builder()
                .url(to.modelsUrl)
                .header("Authorization", "Bearer ${to.apiKey}")
                .get()
                .build()
            // This catch covers only I/O failures from execute and body reading, and turns them
            // into readable ChatExceptions.
            try {
                http.newCall(prepare(request, to.baseUrl)).execute().use { response ->
                    val s = response.body!!.string()
                    // The body is read before the status check so that httpFailure can quote what
                    // the service said.
                    if (!response.isSuccessful) throw httpFailure(response.code, s)
                    // Text that fails to parse, or JSON that is not an object, still proves
                    // something answered, so serviceSpoke is set.
                    val obj = runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull()
                        ?: throw ChatException("地址能连上，但回的不是 JSON，多半不是聊天接口。", serviceSpoke = true)
                    val data = obj["data"]?.jsonArray
                        ?: throw ChatException("这个地址没有给出模型列表。有的服务就是不提供，模型名直接填也能用。")
                    // Entries that are not objects or lack a string id are dropped, then the ids
                    // are sorted. For example, [{"id":"b"},{"id":"a"},3] gives ["a","b"].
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
        // The block's own return value is discarded; the report escapes through this variable,
        // which the block sets on success.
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
                    val s = response.body!!.string()
                    if (!response.isSuccessful) throw httpFailure(response.code, s)
                    val obj = runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull()
                        ?: throw ChatException("地址能连上，但回的不是 JSON，多半不是聊天接口。", serviceSpoke = true)
                    // A JSON reply without choices is not a chat reply. The final flag is true
                    // only when the reply carries the service's own error text.
                    val choices = obj["choices"]
                        ?: throw ChatException(notAChatReply(obj), null, true, saidBy(obj) != null)
                    // If choices is not an array, or its first entry is not an object, this yields
                    // null. The report then has no thinking and no finish reason instead of
                    // failing.
                    val choice = runCatching { choices.jsonArray.firstOrNull()?.jsonObject }.getOrNull()
                    val message = runCatching { choice?.get("message")?.jsonObject }.getOrNull()
                    // A non-blank value in either reasoning_content or reasoning counts as
                    // thinking.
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

    /** [probeDetailed] at an address already picked. */
    internal suspend fun probeDetailedInner(scope: CoroutineScope, to: ApiEndpoint): ProbeReport =
        probeDetailed(to) ?: ProbeReport(0L)

    /** 网络层失败的人话。 */
    internal fun describeNetworkError(e: IOException): String = when (e) {
        is UnknownHostException -> "找不到这个地址的服务器，检查一下地址拼写和手机网络。"
        is SocketTimeoutException -> "等服务回应超时了，稍后再试。"
        is SSLException -> "安全连接没建立起来，检查地址是不是 https、手机时间对不对。"
        is ConnectException -> "连不上这个地址，服务可能没开，或者手机没联网。"
        else -> "网络出错了：${e.message ?: e.javaClass.simpleName}"
    }

    /** HTTP 失败的异常：带状态码、服务的原话，以及它拒绝的是哪项功能 / 哪个 schema 关键字。 */
    internal fun httpFailure(code: Int, body: String): ChatException {
        // A body that is not a JSON object leaves said null, so the message falls back to the raw
        // body, trimmed and cut to 200 characters.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val said = obj?.let(::saidBy)
        // For a 404 with body "  Not Found  ", text is "Not Found", wrongEndpoint is true and
        // serviceSpoke is false. An empty body ends the message with "。" instead of a quote.
        val text = said ?: body.trim().take(200)
        return ChatException(
            "接口返回 $code" + (if (text.isNotEmpty()) "：$text" else "。"),
            status = code,
            wrongEndpoint = code == 404 || code == 405,
            serviceSpoke = said != null,
            rejectedFeature = if (code in REFUSED) ChatCompatibility.refused(text) else null,
            rejectedSchemaKeyword = "dependentRequired".takeIf { body.contains(it) },
        )
    }

    /** 回的是 JSON 但不是聊天回复时给用户看的话。 */
    internal fun notAChatReply(obj: JsonObject): String =
        saidBy(obj)?.let { "服务回了错误：$it" } ?: "服务回的不是聊天内容：${obj.toString().take(120)}"

    /** 服务在回包里说的错误原话；没有就是 null。 */
    internal fun saidBy(obj: JsonObject): String? =
        obj["error"]?.let(::errorText) ?: obj["message"]?.jsonPrimitive?.contentOrNull
}

/**
 * 在 [endpoint] 上跑 [block]；地址像是走错了路径（404/405）时，换成带版本段的地址再跑一次。
 */
internal suspend fun <T> atRightAddress(endpoint: ApiEndpoint, block: suspend (ApiEndpoint) -> T): T =
    try {
        // The first attempt uses the endpoint exactly as given.
        block(endpoint)
    } catch (e: Exception) {
        val retry = endpoint.withV1
        // Any failure is rethrown unchanged unless it is an EndpointFailure marked wrongEndpoint
        // and a versioned address exists. Only one retry is made, and its failure propagates.
        if (e !is EndpointFailure || !e.wrongEndpoint || retry == null) throw e
        block(retry)
    }

/** 探测用的最小请求体：一句话，只要一个 token。 */
internal fun probeBody(model: String) = buildJsonObject {
    put("model", model)
    put("messages", buildJsonArray { add(buildJsonObject {
        put("role", "user")
        put("content", "回复一个字：好")
    }) })
    // With streaming off, the whole reply arrives as one JSON body that probeDetailed can parse
    // for choices and model.
    put("stream", false)
    // A single token keeps the probe as cheap as possible. The reply text itself is never used.
    put("max_tokens", 1)
}
