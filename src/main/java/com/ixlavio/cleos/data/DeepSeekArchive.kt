package com.ixlavio.cleos.data

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.time.OffsetDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a DeepSeek data export: `conversations.json` holds every conversation with a `mapping` of
 * message nodes (parent/children); each message carries `fragments` (REQUEST from the user,
 * RESPONSE from the assistant, THINK left out) and `files`. The last child is followed at every
 * branch, which is the version the app showed last.
 */
class DeepSeekArchive(private val zip: ZipFile) {
    private val conversations: List<JsonObject> by lazy {
        val entry = zip.getEntry("conversations.json") ?: throw ImportException("这不是 DeepSeek 导出包：缺少 conversations.json")
        val output = ByteArrayOutputStream()
        zip.getInputStream(entry).use { it.copyToBounded(output, MAX_JSON) }
        val root = try { Json.parseToJsonElement(output.toString(Charsets.UTF_8.name())) } catch (e: IllegalArgumentException) {
            throw ImportException("DeepSeek 导出包里的会话数据无法读取")
        }
        (root as? JsonArray ?: throw ImportException("DeepSeek 导出包里的会话数据无法读取")).mapNotNull { it as? JsonObject }
    }

    fun sessions(): List<DeepSeekSession> = conversations.mapNotNull { conversation ->
        val id = text(conversation, "id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val session = DeepSeekSession(id, text(conversation, "title").orEmpty().ifBlank { "DeepSeek 会话" },
            0, time(text(conversation, "updated_at") ?: text(conversation, "inserted_at")))
        session.copy(count = path(conversation).size)
    }

    fun messages(session: DeepSeekSession): List<DeepSeekMessage> {
        val conversation = conversations.firstOrNull { text(it, "id") == session.id }
            ?: throw ImportException("导出包里找不到这段会话")
        return path(conversation)
    }

    /** The ZIP entry of an attached picture, or null when the export does not hold that file. */
    fun image(path: String): ZipEntry? {
        if (path.startsWith("/") || path.split('/', '\\').any { it == ".." }) return null
        return zip.getEntry(path)?.takeIf { !it.isDirectory && it.size in 1..MAX_IMAGE.toLong() }
    }

    fun copyImage(entry: ZipEntry, output: OutputStream) {
        zip.getInputStream(entry).use { it.copyToBounded(output, MAX_IMAGE) }
    }

    private fun path(conversation: JsonObject): List<DeepSeekMessage> {
        val mapping = conversation["mapping"] as? JsonObject ?: throw ImportException("会话缺少消息记录")
        val seen = HashSet<String>()
        var node = mapping["root"] as? JsonObject
            ?: mapping.values.mapNotNull { it as? JsonObject }.firstOrNull { text(it, "parent") == null }
            ?: return emptyList()
        val result = mutableListOf<DeepSeekMessage>()
        while (seen.add(text(node, "id").orEmpty())) {
            (node["message"] as? JsonObject)?.let(::message)?.let(result::add)
            val next = (node["children"] as? JsonArray)?.lastOrNull()?.let { (it as? JsonPrimitive)?.content } ?: break
            node = mapping[next] as? JsonObject ?: break
        }
        return result
    }

    private fun message(message: JsonObject): DeepSeekMessage? {
        val fragments = (message["fragments"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val said = fragments.filter { text(it, "type") == "REQUEST" || text(it, "type") == "RESPONSE" }
        if (said.isEmpty()) return null
        val role = if (said.any { text(it, "type") == "REQUEST" }) "user" else "assistant"
        val attachments = (message["files"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { file ->
            val name = text(file, "file_name") ?: text(file, "name") ?: ""
            DeepSeekAttachment(name.substringAfterLast('.').lowercase() in IMAGE_TYPES,
                (text(file, "path") ?: name).takeIf { it.isNotBlank() })
        }
        val text = said.mapNotNull { text(it, "content") }.joinToString("\n\n").trim()
        return DeepSeekMessage(role, text, time(text(message, "inserted_at")), attachments)
    }

    private fun text(root: JsonObject, name: String): String? =
        (root[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun time(value: String?): Long =
        value?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() } ?: 0L

    private companion object {
        const val MAX_JSON = 512 * 1024 * 1024
        const val MAX_IMAGE = 32 * 1024 * 1024
        val IMAGE_TYPES = setOf("png", "jpg", "jpeg", "webp", "gif", "heic", "bmp")
    }
}
