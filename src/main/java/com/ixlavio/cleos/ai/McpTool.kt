package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.McpServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A tool offered by the user's MCP server [serverName]. */
data class McpTool(val serverName: String, val spec: ToolSpec)

/** A call to an MCP tool waiting for the user's yes (servers set to ask first). */
data class McpAsk(val serverName: String, val tool: String, val arguments: String)

/**
 * MCP client over HTTP JSON-RPC (streamable HTTP; an SSE-framed answer is read from its data line).
 * [prepare] goes over each request before it is sent, with the server it is for.
 */
class McpClient(
    private val http: OkHttpClient,
    private val prepare: suspend (Request, McpServer) -> Request = { request, _ -> request },
) {
    private val ids = AtomicLong()
    private val json = Json { ignoreUnknownKeys = true }
    private val sessions = ConcurrentHashMap<String, String>()

    /** The server's tools. */
    suspend fun tools(server: McpServer): List<McpTool> {
        rpc(server, "initialize", buildJsonObject {
            put("protocolVersion", "2025-03-26")
            put("capabilities", buildJsonObject {})
            put("clientInfo", buildJsonObject { put("name", "cleos"); put("version", "1") })
        })
        rpc(server, "notifications/initialized", buildJsonObject {})
        val list = rpc(server, "tools/list", buildJsonObject {})["tools"]?.jsonArray.orEmpty()
        return list.mapNotNull { it as? JsonObject }.mapNotNull { t ->
            val name = (t["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            McpTool(
                server.name,
                ToolSpec(
                    name, emptySet(), name,
                    (t["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    t["inputSchema"] as? JsonObject ?: buildJsonObject { put("type", "object") },
                ),
            )
        }
    }

    /** Runs [name] with [arguments]; the MCP result object (`content[]`, `isError`). */
    suspend fun call(server: McpServer, name: String, arguments: JsonObject): JsonObject =
        rpc(server, "tools/call", buildJsonObject { put("name", name); put("arguments", arguments) })

    private suspend fun rpc(server: McpServer, method: String, params: JsonObject): JsonObject =
        withContext(Dispatchers.IO) {
            val notice = method.startsWith("notifications/")
            val body = buildJsonObject {
                put("jsonrpc", "2.0"); if (!notice) put("id", ids.incrementAndGet()); put("method", method); put("params", params)
            }
            val builder = Request.Builder().url(server.url.trim())
                .header("Accept", "application/json, text/event-stream")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
            if (method != "initialize") sessions[server.url.trim()]?.let { builder.header("Mcp-Session-Id", it) }
            if (server.token.isNotBlank()) {
                builder.header(server.header.trim().ifEmpty { "Authorization" },
                    if (server.header.isBlank()) "Bearer ${server.token.trim()}" else server.token.trim())
            }
            http.newCall(prepare(builder.build(), server)).execute().use { response ->
                response.header("Mcp-Session-Id")?.let { sessions[server.url.trim()] = it }
                val text = response.body!!.string()
                if (!response.isSuccessful) throw ToolFailure("MCP 服务返回 ${response.code}，没有执行。", "MCP 服务出错")
                if (notice) return@use buildJsonObject {}
                val payload = text.lineSequence().firstOrNull { it.startsWith("data:") }?.substring(5)?.trim() ?: text
                val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull()
                    ?: throw ToolFailure("MCP 服务回的不是 JSON-RPC。", "MCP 回复无效")
                obj["error"]?.let { e: JsonElement -> throw ToolFailure("MCP 服务报错：${errorText(e)}", "MCP 服务出错") }
                obj["result"] as? JsonObject ?: buildJsonObject {}
            }
        }
}
