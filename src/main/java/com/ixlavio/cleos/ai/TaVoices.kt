/*
 * Keeps one voice ID per companion for each speech platform, stored as a JSON map from a hashed
 * platform scope to the voice. scope derives the key from the current settings, and checked
 * validates the raw JSON on every read and write. saved builds the new JSON, and choice with
 * effective overlay the stored voice onto the settings through withVoice. When reading, a corrupt
 * config falls back to the shared voice. Saving and backup restore reject it instead.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import java.security.MessageDigest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 「专属音色」：每个 TA 在每个声音平台各有一个音色，按平台 scope 存成 JSON 映射 */

object TaVoices {
    /** 原始 JSON 的字符上限 */
    private const val MAX_RAW = 12_000

    /** 一份配置最多保存的平台数 */
    const val MAX_CHOICES = 16

    /** 单个音色 ID 的最大长度 */
    const val MAX_VOICE = 512

    /** 由平台、地址（Other 还有 model）算出的存储 key；平台未配好时为 null */
    fun scope(s: AppSettings): String? {
        val svc = Speech.service(s) ?: return null
        // The Other service gets no scope unless both its base URL and its model are set.
        if (svc == VoiceService.Other && (s.speechBaseUrl.isBlank() || s.speechModel.isBlank())) return null
        val address = Speech.keyAddress(s, svc).trim().trimEnd('/')
        val model = if (svc == VoiceService.Other) s.speechModel.trim() else ""
        // The NUL separator keeps the fields apart, so ("a","bc") and ("ab","c") hash differently.
        val raw = listOf(svc.key, address, model).joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Keeps the first 32 hex characters (128 bits) of the digest, which is exactly the form
        // keyPattern accepts.
        return "v1_${digest.take(32)}"
    }

    private val keyPattern = Regex("v1_[a-f0-9]{32}")

    /**
     * A value with leading or trailing spaces is rejected rather than trimmed, and so is any
     * control character such as a newline.
     */
    private fun voiceValid(value: String) =
        value.isNotBlank() && value == value.trim() && value.length <= MAX_VOICE &&
            value.none { it.isISOControl() }

    /** 落库/读库都走同一道校验 */
    fun checked(raw: String): Map<String, String> {
        require(raw.length <= MAX_RAW) { "专属音色配置太大，未保存" }
        // A parse failure becomes null, so that malformed JSON and invalid entries fail with the
        // same message.
        val choices = runCatching {
            Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrNull()
        require(
            choices != null && choices.size <= MAX_CHOICES &&
                choices.all { (key, voice) -> keyPattern.matches(key) && voiceValid(voice) }
        ) { "专属音色配置不完整，未保存" }
        return choices
    }

    /** 备份恢复前校验每个 TA 的配置，任一不合格就拒绝恢复 */
    fun validateBackup(tas: List<CompanionEntity>) {
        // The restore is refused if any companion's config fails checked.
        require(tas.all { runCatching { checked(it.voiceChoices) }.isSuccess }) {
            "备份中的专属音色配置不完整，未恢复"
        }
    }

    fun choice(raw: String, s: AppSettings): String? {
        val key = scope(s) ?: return null
        // checked throws on a bad config, and runCatching turns that into null.
        return runCatching { checked(raw)[key] }.getOrNull() // 配置损坏时落到全局音色
    }

    /** 写入或清除（voice 为 null）scope 对应的音色，返回新的 JSON */
    fun saved(raw: String, scope: String, voice: String?): String {
        require(keyPattern.matches(scope)) { "声音平台已变化，请重新打开" }
        val current = checked(raw)
        // The voice is trimmed before validation, so " abc " is stored as "abc", and an all-space
        // value fails.
        val clean = voice?.trim()?.also { require(voiceValid(it)) { "音色 ID 需要 1–$MAX_VOICE 字，不能包含换行" } }
        val updated = if (clean == null) current - scope else current + (scope to clean)
        // Only adding a new scope can push the map past the limit, because replacing an existing
        // key keeps its size.
        require(updated.size <= MAX_CHOICES) { "专属音色配置已满，请先切回一个旧平台并使用共用音色" }
        // The output is run back through checked, so it round-trips under the same rules used when
        // reading.
        return Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), updated)
            .also { checked(it) }
    }

    /** 保存 [ta] 在 [scope] 的音色（null = 跟随共用音色），[before] 是打开时读到的配置；返回新的配置 */
    suspend fun save(c: AppContainer, id: Long, ta: CompanionEntity, before: String?, scope: String, voice: String?): String =
        c.companions.setVoiceChoice(id, ta.createdAt, before, scope, voice)

    /** 专属音色优先于全局设置里的共用音色 */
    fun effective(s: AppSettings, ta: CompanionEntity): AppSettings = withVoice(s, choice(ta.voiceChoices, s))

    /** 把音色写进当前声音平台对应的设置字段 */
    fun withVoice(s: AppSettings, voice: String?): AppSettings {
        // A null voice leaves the settings untouched, which keeps the shared voice.
        val v = voice ?: return s
        require(voiceValid(v))
        // Services other than Other and ElevenLabs put the voice into speechVoices under their own
        // key, leaving the other services' entries as they are.
        return when (val svc = Speech.service(s)) {
            null -> s
            VoiceService.Other -> s.copy(speechModel = v)
            VoiceService.ElevenLabs -> s.copy(elevenVoice = v)
            else -> s.copy(speechVoices = s.speechVoices + (svc.key to v))
        }
    }
}
