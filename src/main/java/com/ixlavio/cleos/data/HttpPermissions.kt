/*
 * Keeps the set of approved HTTP origins, one entry per model origin or per tool-server origin,
 * stored as a JSON string array under one secret key. Reads go through approvals, which decodes
 * the stored text and falls back to an empty set. Writes hold a mutex so each read-modify-write of
 * the whole set runs in turn.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.network.EndpointTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 模型或单个工具服务器（MCP）的 HTTP 地址授权 */
class HttpPermissions internal constructor(
    private val read: () -> Flow<String?>,
    private val write: suspend (String?) -> Unit,
) {
    constructor(secrets: SecretStore) : this(
        { secrets.secret(KEY) },
        { value -> secrets.setSecret(KEY, value) },
    )

    /** 互斥：同一进程内串行化 approvals.first() → 计算 → write 的整段读-改-写。 */
    private val lock = Mutex()

    val approvals: Flow<Set<String>> = read().map(::decode)

    private fun decode(raw: String?) = try {
        val set = Json.decodeFromString(SetSerializer(String.serializer()), raw ?: "[]")
        if (set.size > MAX_ENTRIES) emptySet() else set  // 条目过多 → 视为损坏、回退空集（等同未授权）
    } catch (_: Throwable) { emptySet() }  // 任何损坏 / 类型不符都回退空集，等同未授权

    /**
     * With origin O, this gives "model|O", or "mcp:x|O" when mcpId is "x".
     */
    fun key(origin: String, mcpId: String? = null) =
        if (mcpId == null) "model|$origin" else "mcp:$mcpId|$origin"

    suspend fun allowed(url: String, mcpId: String? = null): Boolean {
        // A URL with no HTTP origin is never allowed.
        val origin = EndpointTransport.httpOrigin(url) ?: return false
        return key(origin, mcpId) in approvals.first()
    }

    /** 授权 / 撤销。 */
    suspend fun set(origin: String, on: Boolean, mcpId: String? = null) = lock.withLock {
        // Only an origin that httpOrigin maps to itself is accepted.
        require(EndpointTransport.httpOrigin(origin) == origin) { "HTTP 地址已变化，请重新确认" }
        val current = approvals.first()
        val next = if (on) current + key(origin, mcpId) else current - key(origin, mcpId)
        // This keeps the saved set within the size that decode accepts.
        require(next.size <= MAX_ENTRIES) { "已保存的 HTTP 授权太多，请先关闭不用的地址" }
        write(Json.encodeToString(SetSerializer(String.serializer()), next))
    }

    /** 清掉某工具服务器的全部授权。 */
    suspend fun clearMcp(id: String) = lock.withLock {
        // The trailing "|" keeps id "a" from clearing entries for "ab".
        val kept = approvals.first().filterNot { it.startsWith("mcp:$id|") }.toSet()
        write(Json.encodeToString(SetSerializer(String.serializer()), kept))
    }

    private companion object {
        const val KEY = "http_permissions"
        const val MAX_ENTRIES = 128
    }
}
