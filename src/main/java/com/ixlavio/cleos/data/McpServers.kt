package com.ixlavio.cleos.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The user's MCP servers, kept in the secret store (their tokens are secrets) under `mcp_servers`. */
class McpServers(private val secrets: SecretStore) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(McpServer.serializer())
    private val lock = Mutex()

    val servers: Flow<List<McpServer>> = secrets.secret("mcp_servers").map { raw ->
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()
    }

    suspend fun get(id: String): McpServer? = servers.first().firstOrNull { it.id == id }

    /** Adds [server], or replaces the one with its id. */
    suspend fun save(server: McpServer) = change { list ->
        if (list.any { it.id == server.id }) list.map { if (it.id == server.id) server else it } else list + server
    }

    suspend fun delete(id: String) = change { list -> list.filter { it.id != id } }

    private suspend fun change(transform: (List<McpServer>) -> List<McpServer>) = lock.withLock {
        secrets.setSecret("mcp_servers", json.encodeToString(serializer, transform(servers.first())))
    }
}
