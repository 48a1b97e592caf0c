/*
 * Keeps a rolling log of filtered metadata lines in recent.txt and a separate issue snapshot in
 * issue.txt inside one directory. record drops every token whose key is not whitelisted or whose
 * value fails the character pattern, then prefixes a timestamp, build label and per-instance
 * session id. It appends the line to the recent log and either starts the issue file from the end
 * of that log or extends an existing issue file for the same requestId. Each write goes through
 * replace, which writes a temp file and moves it over the target, retrying through
 * retryDiagnosticMove. Public methods are synchronized on the instance, so calls on one store
 * never interleave.
 */
package com.ixlavio.cleos.diagnostics

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

fun retryDiagnosticMove(
    pause: (Long) -> Unit = { Thread.sleep(it) },
    move: () -> Unit
)
{
    // Makes up to five attempts; only AccessDeniedException is retried, and any other exception
    // from move propagates at once.
    repeat(5) { attempt ->
        try
        {
            move()
            return
        }
        catch (error: AccessDeniedException)
        {
            // The fifth failure is rethrown instead of pausing again.
            if (attempt == 4) throw error
        }
        try
        {
            // The pause grows linearly: 5, 10, 15 and then 20 ms after attempts 0 to 3.
            pause(5L * (attempt + 1))
        }
        catch (error: InterruptedException)
        {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt()
            throw error
        }
    }
}

/** Atomically maintained short-retention diagnostics for reports. */
class ToolDiagnosticStore(
  private val directory: File,
  private val version: String,
  private val clock: () -> Long = System::currentTimeMillis,
  private val limit: Int = 128 * 1024,
  private val onWriteFailure: (String) -> Unit = {})
{
    // Eight characters of a random UUID, fixed for the life of this store, so lines written by
    // different instances can be told apart.
    private val session = UUID.randomUUID().toString().take(8)
    private val recentFile get() = File(directory, "recent.txt")
    private val issueFile get() = File(directory, "issue.txt")

    /** Stores one structured metadata record. Authorization data must never be included. */
    @Synchronized
    fun record(metadata: String)
    {
        runCatching {
            // Only whitelisted fields with matching values are kept.
            val clean = metadata.split(' ').mapNotNull { token ->
                val key = token.substringBefore('=')
                // A token without '=' gets an empty value, which the pattern accepts, so a bare
                // whitelisted key is kept as "key=".
                val value = token.substringAfter('=', "")
                if (key in FIELDS && value.length <= 2048 && VALUE.matches(value)) "$key=$value" else null
            }.joinToString(" ")
            // A non-local return out of the inline runCatching: when nothing survives filtering,
            // no file is touched.
            if (clean.isBlank()) return
            directory.mkdirs()
            val line = buildString {
                append(Instant.ofEpochMilli(clock())).append(" build=").append(label(version))
                append(" session=").append(session).append(' ').append(clean).append('\n')
            }
            // Appends in memory and trims to limit characters (128 * 1024 by default) before
            // writing the whole file back.
            val recent = tail(read(recentFile) + line, limit)
            replace(recentFile, recent)
            // The first issue is kept; later lines are appended to it only for the same request.
            if (!issueFile.exists() && isIssue(clean)) {
                // The issue snapshot is capped at 64 * 1024 characters, or at limit if that is
                // smaller.
                replace(issueFile, tail(recent, minOf(limit, 64 * 1024)))
            } else if (issueFile.exists()) {
                val current = read(issueFile)
                val issueRequest = requestId(clean)
                // A line without a requestId is never appended; the comparison uses the last
                // requestId found anywhere in the issue file.
                if (issueRequest != null && issueRequest == requestId(current)) {
                    replace(issueFile, tail(current + line, minOf(limit, 64 * 1024)))
                }
            }
        }.onFailure { error ->
            // Write failures are reported by exception type only and never propagate.
            runCatching { onWriteFailure(error::class.java.simpleName) }
        }
    }

    // Read errors are swallowed and reported as an empty string.
    @Synchronized fun recent() = runCatching { read(recentFile) }.getOrDefault("")
    @Synchronized fun issue() = runCatching { read(issueFile) }.getOrDefault("")

    @Synchronized
    fun pin()
    {
        runCatching {
            directory.mkdirs()
            val current = recent()
            // Overwrites any existing issue snapshot with the current recent tail; a blank recent
            // log leaves it unchanged.
            if (current.isNotBlank()) replace(issueFile, tail(current, minOf(limit, 64 * 1024)))
        }
    }

    @Synchronized fun clear()
    {
        // Deleting recent.txt first means that if that step throws, issue.txt is left in place.
        runCatching { recentFile.delete(); issueFile.delete() }
    }

    private fun read(file: File): String = if (file.exists()) file.readText() else ""

    private fun replace(file: File, text: String)
    {
        // The temp file sits next to its target, so the move stays within one directory.
        val temporary = File(directory, "${file.name}.tmp")
        temporary.writeText(text)
        // The move is retried while the target is briefly inaccessible.
        retryDiagnosticMove { moveFile(temporary, file) }
    }

    private fun moveFile(temporary: File, file: File)
    {
        try {
            Files.move(temporary.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun tail(text: String, max: Int): String
    {
        // Trims from the front and drops the partial first line. For example, with 10 characters
        // and a max of 4, it searches for '\n' from index 6 and keeps only what follows it.
        if (text.length <= max) return text
        val from = text.indexOf('\n', text.length - max)
        // With no newline in the kept window, the result is empty rather than a cut-off line.
        return if (from < 0) "" else text.substring(from + 1)
    }

    companion object
    {
        private val FIELDS = setOf(
            "requestId", "route", "model", "thinking", "toolsPresent", "tools", "send_message", "send_voice", "names", "assistants", "reasoningAbsent",
            "status", "category", "type", "code", "param", "schemaRetry", "event", "calls", "streamed", "server", "cache",
            "enabled", "failed", "reason", "rejectedTool", "chunks", "invalidChunks", "rootKeys", "deltaKeys", "messageKeys",
            "toolChunks", "namedToolChunks", "nonFirstToolChunks", "otherToolShapes", "legacyCalls", "pendingCalls",
            "finish", "contentChars", "reasoningChars", "stage", "result", "elapsedMs", "audioMs", "member")
        private val VALUE = Regex("[A-Za-z0-9_.,:/+-]*")

        // A line is an issue when it has a 4xx/5xx status or a known failure event.
        private fun isIssue(metadata: String) =
          Regex("(?:^| )status=[45][0-9]{2}(?: |$)").containsMatchIn(metadata) ||
            metadata.split(' ').any { it in setOf(
                "event=mcp_list_failed", "event=stream_failure", "event=feature_fallback",
                "event=mcp_call_failed", "event=photo_search_failed", "event=photo_share_failed",
                "event=photo_test_failed", "event=group_call_failure", "event=world_reading_failure",
                "event=world_schedule_failure") }

        private fun requestId(metadata: String): String?
        {
            // Picks the last requestId in the text, so multi-line content resolves to its most
            // recent request.
            val id = Regex("(?:^| )requestId=([^ ]+)").findAll(metadata).lastOrNull() ?: return null
            return id.groupValues[1]
        }

        // An empty or over-long version, or one with other characters, becomes "[redacted]".
        fun label(value: String) = if (value.length <= 100 && Regex("[A-Za-z0-9_.-]+").matches(value)) value else "[redacted]"

        /** Fingerprint built from the first eight bytes of the value's SHA-256 digest. */
        fun fingerprint(value: String): String =
          MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
