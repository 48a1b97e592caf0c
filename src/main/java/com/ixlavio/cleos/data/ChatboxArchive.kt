/*
 * Turns a Chatbox V3 ZIP backup into a list of ImportedChat, one for each thread that has text.
 * readIfPresent writes the bytes to a temporary file so ZipFile can open it. readArchive checks
 * the manifest and complete.json, and chats streams each session entry through chatsInSession
 * under size budgets. chatsInSession collects thread and message rows, then walks each thread's
 * active path. A ZIP or manifest that does not look like Chatbox yields null; once the format
 * matches, every structural problem throws ImportException through malformed.
 */
package com.ixlavio.cleos.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads Chatbox's V3 ZIP backup (`layout: "rows"`).
 *
 * Session files are the entries matching `sessions/<name>.jsonl`, and an archive that is not
 * a ZIP or carries no readable Chatbox manifest yields null. Chatbox messages form a tree per
 * thread; only the active root-to-leaf path (following `activeChildId`) is imported.
 * Summaries and non-text content parts are omitted.
 */
object ChatboxArchive {
    private const val MIB = 1024 * 1024
    private const val MAX_SESSIONS = 2_000
    private const val METADATA_LIMIT = 64 * 1024
    private const val SESSION_LIMIT = 16 * MIB
    /**
     * Caps the sum of declared sizes across all session entries, while SESSION_LIMIT caps any
     * single entry.
     */
    private const val SESSION_BUDGET = 64L * MIB
    /**
     * Counts rows after the header line within one session file.
     */
    private const val ROW_LIMIT = 40_000
    /**
     * The whole name must match with a single segment, so "sessions/a.jsonl" is accepted but
     * "sessions/x/a.jsonl" is not.
     */
    private val sessionPath = Regex("sessions/[^/\\\\]+[.]jsonl")

    fun readIfPresent(bytes: ByteArray, cache: File): List<ImportedChat>? {
        // The temporary file is deleted in finally whether reading succeeds, returns null or
        // throws.
        val staged = File.createTempFile("foreign-import-", ".zip", cache)
        try {
            staged.writeBytes(bytes)
            // Only a ZipException counts as "not an archive" and yields null; other failures
            // propagate.
            val zip = try { ZipFile(staged) } catch (e: ZipException) { return null }
            return zip.use { readArchive(it) }
        } finally {
            staged.delete()
        }
    }

    private fun readArchive(zip: ZipFile): List<ImportedChat>? {
        val manifestEntry = zip.getEntry("manifest.json") ?: return null
        // An unknown size (-1) or an empty manifest fails this range, so the archive is treated as
        // not Chatbox rather than broken.
        if (manifestEntry.size !in 1..METADATA_LIMIT) return null
        // Read or parse failures of the manifest also yield null, because the file may belong to
        // another tool.
        val manifest = try { json(readText(zip, manifestEntry, METADATA_LIMIT)) }
            catch (e: ImportException) { return null } catch (e: IOException) { return null }
        if (text(manifest, "format") != "chatbox-backup") return null
        // From here on the file is known to be Chatbox, so a wrong version or layout throws
        // instead of returning null.
        if ((manifest["formatVersion"] as? JsonPrimitive)?.intOrNull != 3 || text(manifest, "layout") != "rows") {
            throw ImportException("请选择 Chatbox 导出的 V3 ZIP 备份")
        }
        try {
            val archiveId = text(manifest, "archiveId") ?: malformed()
            val completion = zip.getEntry("complete.json") ?: malformed()
            // complete.json must repeat the manifest's archiveId, so a backup with a missing or
            // mismatched completion marker is rejected.
            if (text(json(readText(zip, completion, METADATA_LIMIT)), "archiveId") != archiveId) malformed()
            return chats(zip)
        } catch (e: IOException) { malformed() }
    }

    private fun chats(zip: ZipFile): List<ImportedChat> {
        var sessionFiles = 0
        var totalBytes = 0L
        val entryNames = HashSet<String>()
        val sessions = HashSet<String>()
        val result = mutableListOf<ImportedChat>()
        zip.entries().asSequence().forEach { entry ->
            if (entry.isDirectory || !sessionPath.matches(entry.name)) return@forEach
            // Duplicate entry names in the ZIP directory are rejected.
            if (!entryNames.add(entry.name)) malformed()
            // The counter is incremented before the test, so the 2001st matching entry throws.
            if (++sessionFiles > MAX_SESSIONS ||
                entry.size > SESSION_LIMIT || entry.size + totalBytes > SESSION_BUDGET
            ) throw ImportException("这份 Chatbox 备份的聊天太多，请分批导出再导入")
            totalBytes += entry.size
            // The set of session ids is shared across files, so the same session in two entries is
            // rejected.
            result += chatsInSession(readText(zip, entry, SESSION_LIMIT), sessions)
        }
        if (result.isEmpty()) throw ImportException("这份 Chatbox 备份里没有可导入的文字聊天")
        return result
    }

    private fun chatsInSession(body: String, sessions: MutableSet<String>): List<ImportedChat> {
        // Blank lines are skipped; the first non-blank line must be the session header.
        val lines = body.lineSequence().filter { it.isNotBlank() }.iterator()
        if (!lines.hasNext()) malformed()
        val header = json(lines.next())
        if (text(header, "type") != "session") malformed()
        val session = obj(header, "session") ?: malformed()
        val sessionId = id(session, "id")
        if (!sessions.add(sessionId)) malformed()
        val sessionName = text(session, "name").orEmpty().ifBlank { "Chatbox 会话" }
        // Insertion order is kept so the chats come out in the order their thread rows appear.
        val documents = LinkedHashMap<String, JsonObject>()
        val messages = HashMap<String, MessageRow>()
        var rows = 0
        while (lines.hasNext()) {
            if (++rows > ROW_LIMIT) throw ImportException("这段 Chatbox 会话的消息太多，请拆分后导出")
            val row = json(lines.next())
            when (text(row, "type")) {
                "thread" -> {
                    val thread = obj(row, "thread") ?: malformed()
                    // A non-null return from put means the threadId was already seen.
                    if (id(thread, "sessionId") != sessionId || documents.put(id(thread, "threadId"), thread) != null) {
                        malformed()
                    }
                }
                "message" -> {
                    val message = obj(row, "message") ?: malformed()
                    if (id(message, "sessionId") != sessionId) malformed()
                    val parsed = MessageRow(
                        thread = id(message, "threadId"),
                        parent = text(message, "parentMessageId"),
                        child = text(message, "activeChildId"),
                        message = toImportedMessage(message),
                    )
                    // Message rows may come before or after their thread, because links are
                    // resolved only after every row is read.
                    if (messages.put(id(message, "messageId"), parsed) != null) malformed()
                }
                else -> malformed()
            }
        }
        // Each thread is walked from rootMessageId along activeChildId, and each node must name
        // the previous id as its parent. For example, A(parent null, child B) then B(parent A,
        // child null) gives [A, B]. A missing root gives an empty list, and the thread is dropped.
        return documents.mapNotNull { (threadId, thread) ->
            val ordered = mutableListOf<ImportedMessage>()
            val seen = HashSet<String>()
            var expected: String? = text(thread, "rootMessageId")
            var parent: String? = null
            while (expected != null) {
                val node = messages[expected] ?: malformed()
                // seen stops cycles, and the thread check rejects a path that wanders into another
                // thread.
                if (!seen.add(expected) || node.thread != threadId || node.parent != parent) malformed()
                // Nodes with no importable text still advance the path.
                node.message?.let { ordered += it }
                parent = expected
                expected = node.child
            }
            if (ordered.isEmpty()) null else {
                // Only the session's active thread takes the bare session name; other threads get
                // the thread name appended.
                val title = if (threadId == text(session, "activeThreadId")) sessionName else {
                    val name = text(thread, "name").orEmpty().ifBlank { "历史对话" }
                    "$sessionName · $name"
                }
                // The length prefix keeps the id boundary unambiguous: "ab"+"c" becomes "2:abc"
                // but "a"+"bc" becomes "1:abc".
                ImportedChat(title, ordered, "chatbox:" + WorldReading.fingerprint(sessionId.length.toString() + ":" + sessionId + threadId))
            }
        }
    }

    private fun toImportedMessage(node: JsonObject): ImportedMessage? {
        // The row object wraps an inner "message" holding the role and content.
        val message = obj(node, "message") ?: return null
        val role = text(message, "role")
        if ((role != "user" && role != "assistant") || (message["isSummary"] as? JsonPrimitive)?.booleanOrNull == true) return null
        val parts = (message["contentParts"] as? JsonArray).orEmpty()
        val line = parts.mapNotNull { element ->
            val part = element as? JsonObject ?: return@mapNotNull null
            if (text(part, "type") != "text" || (part["protocolOnly"] as? JsonPrimitive)?.booleanOrNull == true) null
            else text(part, "text")?.takeIf { it.isNotBlank() }
        }.joinToString("\n\n").ifBlank { text(message, "content").orEmpty() }
        if (line.isBlank()) return null
        // Prefers the inner timestamp, then the row's createdAt, else 0.
        val time = (message["timestamp"] as? JsonPrimitive)?.longOrNull ?: (node["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L
        return ImportedMessage(role == "user", line, time)
    }

    private fun readText(zip: ZipFile, entry: ZipEntry, limit: Int): String {
        // The declared size must be known and within limit, which also bounds the initial buffer
        // size.
        if (entry.size !in 1..limit.toLong()) malformed()
        val output = ByteArrayOutputStream(entry.size.toInt())
        val total = try {
            zip.getInputStream(entry).use { it.copyToBounded(output, limit) }
        } catch (e: ImportException) { malformed() }
        val data = output.toByteArray()
        val expectedCrc = CRC32().apply { update(data) }
        // The byte count and a recomputed CRC must both match the ZIP directory, so a truncated or
        // altered entry is rejected.
        if (total != entry.size || expectedCrc.value != entry.crc) malformed()
        // Invalid UTF-8 is rejected instead of being replaced.
        return try { data.decodeToString(throwOnInvalidSequence = true) }
        catch (e: CharacterCodingException) { malformed() }
    }

    private fun json(text: String): JsonObject =
        (try { Json.parseToJsonElement(text) } catch (e: IllegalArgumentException) { malformed() }) as? JsonObject ?: malformed()

    private fun obj(root: JsonObject, name: String): JsonObject? = root[name] as? JsonObject
    private fun text(root: JsonObject, name: String): String? =
        (root[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun id(root: JsonObject, name: String) =
        text(root, name)?.takeIf { it.isNotBlank() && it.length <= 512 } ?: malformed()

    private fun malformed(): Nothing =
        throw ImportException("Chatbox 备份中的会话数据不完整或格式不正确，请重新导出")

    /**
     * Keeps only the links the path walk needs, plus the converted message, which may be null.
     */
    private data class MessageRow(
        val thread: String,
        val parent: String?,
        val child: String?,
        val message: ImportedMessage?,
    )
}
