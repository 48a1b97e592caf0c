/*
 * Validates group voice attachments and drafts against a group-specific filename prefix and a
 * 0.8–60 s duration, and checks the WAV file itself against a fixed 16 kHz mono 16-bit PCM header.
 * Raw JSON is decoded first and then passed through valid. The require-based checks throw
 * IllegalArgumentException with user-facing messages, while the restore helpers drop audio whose
 * file no longer exists.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json

object GroupVoiceRules {
    private val json = Json { ignoreUnknownKeys = true }

    fun prefix(groupId: Long): String = "voice_group_${groupId}_"

    /**
     * For group 7 only names like voice_group_7_x.wav pass, and the regex admits no slashes or
     * dots before the extension, so the name holds no path separators.
     */
    fun valid(audio: MessageAudio, groupId: Long): Boolean =
        groupId > 0 &&
            audio.file.startsWith(prefix(groupId)) &&
            audio.file.matches(Regex("[A-Za-z0-9_-]+\\.wav")) &&
            audio.ms in 800L..60000L

    fun audio(raw: String?, groupId: Long): MessageAudio? =
        MessageAudios.decode(raw)?.takeIf { valid(it, groupId) }

    /**
     * Null means no audio and counts as valid, and the 2,000-character cap is checked before any
     * decoding.
     */
    fun validAudio(raw: String?, groupId: Long): Boolean =
        raw == null || (raw.length <= 2_000 && audio(raw, groupId) != null)

    fun draft(raw: String?, groupId: Long): GroupVoiceDraft? {
        // Oversized or absent input returns null without parsing, and malformed JSON is caught by
        // runCatching and also yields null.
        if (raw == null || raw.length > 30_000) return null
        return runCatching { json.decodeFromString<GroupVoiceDraft>(raw) }.getOrNull()
            ?.takeIf { valid(it.audio(), groupId) && it.text.length <= 8_000 && (it.error?.length ?: 0) <= 220 }
    }

    fun validDraft(raw: String?, groupId: Long): Boolean = raw == null || draft(raw, groupId) != null

    /**
     * Throws IllegalArgumentException when a non-null draft fails validation, while a null raw
     * passes and returns null; the draft is decoded twice, once in the check and once for the
     * result.
     */
    fun checkedDraft(raw: String?, groupId: Long): GroupVoiceDraft? =
        require(validDraft(raw, groupId)) { "群语音草稿不完整，请重新录制" }
            .let { draft(raw, groupId) }

    fun encode(draft: GroupVoiceDraft): String = json.encodeToString(GroupVoiceDraft.serializer(), draft)

    fun validWav(audio: MessageAudio, length: Long, header: ByteArray): Boolean {
        // The file must be exactly a 44-byte header plus at most 1,920,000 data bytes, which at
        // 32,000 bytes per second is 60 seconds.
        if (header.size != 44 || length !in 44L..1_920_044L) return false
        val data = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val dataLength = length - 44L
        val ascii = { at: Int, value: String -> header.copyOfRange(at, at + 4).contentEquals(value.toByteArray(Charsets.US_ASCII)) }
        if (!(ascii(0, "RIFF") && ascii(8, "WAVE") && ascii(12, "fmt ") && ascii(36, "data"))) return false
        // The RIFF size field counts every byte after its own first 8.
        if (data.getInt(4).toLong() != length - 8L) return false
        // Only plain PCM passes: fmt chunk size 16, format 1, mono, 16,000 Hz, 32,000 bytes per
        // second, 2-byte frames and 16 bits per sample.
        if (data.getInt(16) != 16) return false
        if (data.getShort(20).toInt() != 1) return false
        if (data.getShort(22).toInt() != 1) return false
        if (data.getInt(24) != 16_000) return false
        if (data.getInt(28) != 32_000) return false
        if (data.getShort(32).toInt() != 2) return false
        if (data.getShort(34).toInt() != 16) return false
        // The data length must equal the bytes after the header and hold whole 2-byte samples.
        if (data.getInt(40).toLong() != dataLength || dataLength % 2 != 0L) return false
        // Duration must match the truncated division: 48,000 data bytes give 1,500 ms, so a stored
        // ms of 1,499 fails.
        if (audio.ms != dataLength * 1_000L / 32_000L) return false
        // Fewer than 25,600 data bytes means under 800 ms, which is rejected.
        return audio.ms in 800L..60_000L
    }

    fun requireFile(audio: MessageAudio, groupId: Long, file: File) {
        require(valid(audio, groupId) && file.name == audio.file && file.isFile) { "这段群语音读不到，请重新录制" }
        val header = ByteArray(44)
        // Any read failure, including readFully hitting end of stream on a file shorter than 44
        // bytes, is rethrown as IllegalArgumentException.
        runCatching {
            DataInputStream(FileInputStream(file)).use { input ->
                input.readFully(header)
            }
        }.onFailure {
            throw IllegalArgumentException("这段群语音不完整，请重新录制")
        }
        require(validWav(audio, file.length(), header)) { "这段群语音格式不完整，请重新录制" }
    }

    /**
     * Returns the annotation only for a valid audio reference and an empty string otherwise, so
     * the result can be appended unconditionally.
     */
    fun context(raw: String?, groupId: Long): String {
        if (audio(raw, groupId) == null) return ""
        return "\n[这是用户语音的转写文字，本次没有提供原始声音；不推断声音、语调或情绪，疑似识别错误可向用户核对。]"
    }

    /**
     * User rows decode their own audio column, and other roles go through GroupSpeechRules.clip.
     */
    fun messageAudio(row: GroupMessageEntity): MessageAudio? =
        if (row.role == "user") audio(row.audio, row.groupId) else GroupSpeechRules.clip(row)?.audio()

    fun context(row: GroupMessageEntity): String =
        when {
            row.role == "user" -> context(row.audio, row.groupId)
            GroupSpeechRules.clip(row) != null -> "\n[这位 TA 已保存群语音；此处是语音对应的文字，没有提供原始声音，不推断音色、语调或情绪。]"
            else -> ""
        }

    fun restored(row: GroupMessageEntity, exists: (String) -> Boolean): GroupMessageEntity {
        // Rows with no audio column, or whose audio does not resolve, come back unchanged.
        val audio = row.audio?.let { messageAudio(row) } ?: return row
        if (exists(audio.file)) return row
        return row.copy(content = "备份中的语音文件缺失，转写文字仍保留", audio = null)
    }

    fun restoredDraft(group: ChatGroupEntity, exists: (String) -> Boolean): ChatGroupEntity {
        val draft = draft(group.draftAudio, group.id) ?: return group
        if (exists(draft.file)) return group
        // Keeps the draft's transcribed text when it is non-blank, otherwise the existing text
        // draft, and clears the draft audio.
        return group.copy(draft = draft.text.ifBlank { null } ?: group.draft, draftAudio = null)
    }

    /**
     * A null status and any unlisted code get the generic retry message.
     */
    fun failure(status: Int?): String = when (status) {
        401, 403 -> "转文字的 Key 不可用，请检查「发语音」配置后重试"
        402, 429 -> "转文字的额度不足或请求太频繁，可以稍后重试"
        else -> "这段语音没转成文字，可以重试，也可以自己填写文字后发送"
    }
}
