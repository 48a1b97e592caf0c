/*
 * Validates and renders instant letters and links them to chat messages. Envelope themes are
 * stored as JSON strings: encode writes them with defaults included, and theme reads them back,
 * giving null for text that fails to parse or holds out-of-range values. resolve rewrites each
 * message linked to a letter into the text built by content, or into a note when the letter is not
 * visible. validate calls theme and stops with IllegalArgumentException at the first rule that
 * fails.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.min

/**
 * Envelope theme parsing, letter rendering, chat resolution and validation for instant letters.
 */
object InstantLetterData {
    const val MAX_TITLE = 200
    const val MAX_BODY = 1_000_000

    val defaultEnvelope = EnvelopeSnapshot()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(theme: EnvelopeSnapshot): String = json.encodeToString(theme)

    /**
     * Any decode exception becomes null. Colours must be opaque ARGB: 0xFF112233 passes because
     * its top byte shifts down to 0xFF, while 0x80112233 and negative values fail.
     */
    fun theme(raw: String?): EnvelopeSnapshot? = runCatching { raw?.let { json.decodeFromString<EnvelopeSnapshot>(it) } }
        .getOrNull()
        ?.takeIf { theme ->
            theme.id.length in 1..100 && theme.version > 0 && theme.name.length <= 100 &&
                listOf(theme.envelope, theme.paper, theme.ink, theme.seal, theme.envelopeInk)
                    .all { it in 0..0xffffffffL && it ushr 24 == 0xffL } &&
                theme.flap in EnvelopeThemes.FLAPS && theme.decoration in EnvelopeThemes.DECORATIONS &&
                theme.sealMark in EnvelopeThemes.SEALS && theme.paperPattern in EnvelopeThemes.PAPERS
        }

    fun content(letter: LetterEntity, maximum: Int = 12_000): String = buildString {
        // The header label depends only on whether author equals "me"; every other author gets the
        // second label.
        append("（信件 #${letter.id} · ${if (letter.author == "me") "对方寄给你的" else "你寄出的"}）\n")
        if (letter.title.isNotBlank()) append(letter.title).append('\n')
        // Example: with 15000 chars and maximum 12000, end is 12000. If a pair straddles that
        // point, end drops to 11999, and the trailing note reports 11999.
        var end = min(letter.content.length, maximum)
        // Avoid cutting a surrogate pair in half.
        if (end in 1 until letter.content.length && Character.isHighSurrogate(letter.content[end - 1])
            && Character.isLowSurrogate(letter.content[end])) end--
        append(letter.content.take(end))
        if (letter.content.length > end) append("\n（正文较长，此处显示前 $end 字；其余正文仍保存在信件中。）")
    }

    fun resolve(rows: List<MessageEntity>, letters: List<LetterEntity>, owner: Long, now: Long = System.currentTimeMillis()): List<MessageEntity> {
        // Letters by "me" are always visible. Other letters show only once deliverAt has passed,
        // and a null deliverAt is treated as never delivered.
        val visible = letters.filter { it.companionId == owner && it.sourceType == "instant" && !it.draft &&
            (it.author == "me" || (it.deliverAt ?: Long.MAX_VALUE) <= now) }
        val byId = visible.associateBy { it.id }
        return rows.map { message ->
            val id = message.letterId ?: return@map message
            // The user role must pair with a "me" letter and the assistant role with any other
            // author. A mismatch, or a hidden letter, turns the message into a note.
            val letter = byId[id]?.takeIf { (message.role == "user") == (it.author == "me") && message.role in setOf("user", "assistant") }
            if (letter != null) message.copy(content = content(letter))
            else message.copy(role = "note", content = "信件不可用", note = "信件不可用")
        }
    }

    fun validate(letters: List<LetterEntity>, messages: List<MessageEntity>, owners: Map<Long, Long>) {
        require(letters.map { it.id }.distinct().size == letters.size) { "信件编号重复" }
        val letterById = letters.associateBy { it.id }
        letters.forEach { letter ->
            require(letter.sourceType in setOf("instant", "retrospective")) { "信件类型无效" }
            // Retrospective letters are checked only for their type and for a unique id.
            if (letter.sourceType != "instant") return@forEach
            require(letter.id > 0 && letter.companionId > 0 && letter.replyTo != letter.id &&
                letter.author in setOf("me", "ai") && letter.title.length <= MAX_TITLE &&
                letter.content.length <= MAX_BODY) { "即时信件内容无效" }
            require(letter.author == "me" || letter.deliverAt != null) { "来信缺少投递时间" }
            require(theme(letter.envelope) != null) { "信封样式缺失或无效" }
            require(letter.draft || letter.content.isNotBlank()) { "已寄出的信件为空" }
            letter.replyTo?.let {
                val parent = letterById[it]
                // The parent letter must be in this same list and belong to the same companion.
                require(parent != null && parent.companionId == letter.companionId) { "回信对象不属于这个 TA" }
            }
        }
        messages.filter { it.letterRequested }.forEach {
            require(it.role == "user" && it.note == null && it.letterId == null && it.feedShare == null) { "写信请求标记无效" }
        }
        messages.filter { it.letterId != null }.forEach { message ->
            val letter = letterById[message.letterId!!] ?: throw IllegalArgumentException("聊天关联的信件不存在")
            // owners maps conversationId to companion id. A missing entry yields null, so the
            // check fails.
            require(letter.sourceType == "instant" && !letter.draft && owners[message.conversationId] == letter.companionId &&
                message.role == (if (letter.author == "me") "user" else "assistant") && message.content.isEmpty() &&
                message.note == null && message.feedShare == null && message.images == null &&
                message.audio == null && message.call == null && message.toolCalls == null
            ) { "信件与聊天的关联无效" }
        }
    }
}
