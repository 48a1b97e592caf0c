/*
 * Checks and converts voice clips on assistant replies in group chats. A clip is stored as JSON in
 * a row's audio field, and decode keeps it only if valid passes. validRow then requires the row's
 * content to begin with the clip's text, joined by the blank-line separator that merged adds and
 * remaining strips.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.serialization.json.Json

/** 群语音回复消息的小型规则。 */
object GroupSpeechRules {
    const val MAX_MS = 180_000L
    const val MAX_BYTES = 12 * 1024 * 1024
    private val json = Json { ignoreUnknownKeys = true }

    fun prefix(groupId: Long, speakerId: Long) = "voice_group_reply_${groupId}_${speakerId}_"

    /**
     * Trims first, so blank input fails the 1..300 check and throws IllegalArgumentException.
     */
    fun words(raw: String): String = raw.trim().also {
        require(it.length in 1..300) { "群语音一次说 1–300 字，这条没有发送" }
    }

    /**
     * File names need this group and speaker's prefix and only letters, digits, underscores or
     * hyphens before an audio extension.
     */
    fun valid(clip: GroupSpeechClip, groupId: Long, speakerId: Long?): Boolean =
        groupId > 0 && speakerId != null && speakerId > 0 &&
            clip.file.startsWith(prefix(groupId, speakerId)) &&
            clip.file.matches(Regex("[A-Za-z0-9_-]+\\.(mp3|wav|ogg|aac|m4a|flac)")) &&
            clip.ms in 1..MAX_MS && clip.text.isNotBlank() && clip.text.length <= 300 && clip.text == clip.text.trim()

    fun decode(raw: String?, groupId: Long, speakerId: Long?): GroupSpeechClip? {
        // Null or over-4000-character input is rejected unparsed, and malformed JSON also gives
        // null through runCatching.
        if (raw == null || raw.length > 4000) return null
        return runCatching { json.decodeFromString<GroupSpeechClip>(raw) }
            .getOrNull()?.takeIf { valid(it, groupId, speakerId) }
    }

    fun encode(clip: GroupSpeechClip): String = json.encodeToString(clip)

    fun clip(row: GroupMessageEntity): GroupSpeechClip? =
        if (row.role == "assistant") decode(row.audio, row.groupId, row.speakerId) else null

    fun validRow(row: GroupMessageEntity): Boolean {
        val clip = clip(row)
        return row.audio == null || (clip != null &&
            (row.content == clip.text || row.content.startsWith("${clip.text}\n\n")))
    }

    fun merged(spoken: String, body: String): String {
        val tail = body.trim()
        return when {
            spoken.isEmpty() -> tail
            // Example: spoken "Hi" with body " Hi " trims to "Hi" and returns just "Hi" rather
            // than repeating it.
            tail.isEmpty() || tail == spoken -> spoken
            else -> "$spoken\n\n$tail"
        }.also { require(it.length <= 16_000) { "这段回复太长了，语音没有继续发送" } }
    }

    /**
     * Example: "Hi\n\nmore" with spoken "Hi" gives "more", and content not starting with spoken
     * comes back unchanged.
     */
    fun remaining(content: String, spoken: String): String = when {
        content == spoken -> ""
        content.startsWith("$spoken\n\n") -> content.removePrefix("$spoken\n\n")
        else -> content
    }

    fun sameVoice(before: AppSettings, now: AppSettings): Boolean {
        // False if the old settings had no speech service; otherwise Speak, readiness, service and
        // key must all still hold.
        val service = Speech.service(before) ?: return false
        return ToolGroup.Speak in now.tools && Speech.ready(now) &&
            Speech.service(now) == service &&
            Speech.readKey(before, service, "") == Speech.readKey(now, service, "")
    }

    fun sound(bytes: ByteArray, mime: String?): Boolean {
        if (bytes.size !in 12..MAX_BYTES) return false
        fun at(off: Int, tag: String) = bytes.size >= off + tag.length &&
            bytes.copyOfRange(off, off + tag.length).contentEquals(tag.toByteArray(Charsets.US_ASCII))
        // MPEG frame sync: byte 0 is 0xFF and byte 1 has its top three bits set.
        fun mpeg() = bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xe0 == 0xe0
        return when (Speech.extension(mime)) {
            "wav" -> at(0, "RIFF") && at(8, "WAVE")
            "ogg" -> at(0, "OggS")
            "aac" -> mpeg()
            "m4a" -> at(4, "ftyp")
            "flac" -> at(0, "fLaC")
            // Anything else is checked as MP3.
            else -> at(0, "ID3") || mpeg()
        }
    }
}
