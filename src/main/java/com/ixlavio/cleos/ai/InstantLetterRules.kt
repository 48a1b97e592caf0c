/*
 * Decides whether an AI companion may send an instant letter now, and checks the tool data that
 * carries such letters. A user message is first tested as an explicit request. That result, the
 * mode setting and past dispatch receipts are then combined into either a permit or a refusal
 * reason. Tool arguments are parsed into a bounded LetterIntent, and stored calls have their
 * arguments replaced by placeholders. Raw letter payloads are hidden from previews, and receipt
 * lists are checked for consistency before use.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.LetterDispatchEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object InstantLetterRules {
    const val AUTO = "auto"
    const val REQUESTED = "requested"
    const val OFF = "off"

    /** Minimum gap between automatic letters: 6 hours. */
    const val COOLDOWN = 21_600_000L

    /** Window for the automatic daily limit: 24 hours. */
    const val DAY = 86_400_000L
    /**
     * Only receipts without a requestMessageId count toward this limit, so requested letters never
     * use it up.
     */
    const val DAILY_MAX = 2

    data class LetterIntent(
        val title: String,
        val body: String,
        val themeId: String?,
    )

    /**
     * Any other value falls back to REQUESTED, including an empty or differently cased one, so
     * "Auto" becomes "requested".
     */
    fun mode(raw: String): String = raw.takeIf {
        it in listOf(InstantLetterRules.AUTO, InstantLetterRules.REQUESTED, InstantLetterRules.OFF)
    } ?: InstantLetterRules.REQUESTED

    /**
     * Every call's arguments are replaced, so no letter body is kept with the call. Letter calls
     * get a note: letterId takes priority over pending, and neither gives the unsent note. All
     * other calls get {"skipped":true}.
     */
    fun storedCalls(calls: List<ToolCall>, letterId: Long? = null, pending: Boolean = false) = calls.map { c ->
        c.copy(arguments = buildJsonObject {
            if (c.name == ToolSpecs.writeInstantLetter.name) {
                put("content", when {
                    letterId != null -> "（正文见独立信件 #$letterId）"
                    pending -> "（信件待校验，尚未寄出）"
                    else -> "（信件未寄出，没有保存正文）"
                })
            } else put("skipped", true)
        }.toString())
    }

    /**
     * Unknown keys are rejected before any field is read. A missing title becomes empty and
     * theme_id may be null. Bad JSON or a missing body throws IllegalStateException, while the
     * other checks throw IllegalArgumentException.
     */
    fun arguments(raw: String): LetterIntent {
        val args = ToolArgs.parse(raw) ?: throw IllegalStateException("信件参数不是有效 JSON，请按工具格式重试。")

        // Reads a string field; a missing required field or a non-string value is rejected.
        fun stringArgument(key: String, required: Boolean = false): String? {
            // A missing required key throws, and a missing optional key returns null right away,
            // before the type check runs.
            val value = args[key] ?: if (required) throw IllegalStateException("缺少信件正文，没有寄出。") else return null
            require(value is JsonPrimitive && value.isString) { "信件字段需要是文字，没有寄出。" }
            return value.content
        }

        val allowed = setOf("content", "title", "theme_id")
        if (!args.keys.all { it in allowed }) throw IllegalArgumentException("信件参数包含不支持的字段，请只提供标题、正文和主题。")
        val body = stringArgument("content", true)!!
        val title = stringArgument("title").orEmpty()
        if (body.isBlank() || body.length > 1_000_000 || title.length > 200) {
            throw IllegalArgumentException("信件正文为空或过长，没有寄出。")
        }
        // A body that still holds a "message_type": "letter" pair is refused, so a letter
        // structure is never sent as plain text.
        if (protocolPayload(body)) throw IllegalArgumentException("正文包含未解析的信件结构，没有寄出。")
        return LetterIntent(title, body, stringArgument("theme_id"))
    }

    /**
     * Returns the message id only for a stored user message that has no note, letter or feed
     * share. The letterRequested flag skips all text checks. Otherwise, filters for length, code
     * fences, quotes, past-letter context and negation each return null before the positive
     * patterns are tried. For example, "给我写封信吧" returns the id, while "不要给我写信" returns null.
     */
    fun requested(message: MessageEntity?): Long? {
        val m = message?.let {
            if (it.id > 0 && it.role == "user" && it.note == null && it.letterId == null && it.feedShare == null) it else null
        } ?: return null
        if (m.letterRequested) return m.id
        val text = m.content.trim().lowercase()
        if (text.length !in 2..2000 || "```" in text || Regex("[“「『\"]").containsMatchIn(text)) return null
        // Questions about past letters are not requests.
        val context = Regex(
            "有没有|是否已经|之前|昨天|前天|上次|过去|写过|写的信|寄的信|那封信|" +
                "(?:did you|have you|yesterday|last time|previous)\\b",
        ).containsMatchIn(text)
        if (context) return null
        // Refusals, how-to questions, quotes and editing tasks are not requests.
        val negated = Regex(
            "不要|不用|不需要|不想|别写|别给|禁止|停止|不准|怎么|如何|教程|什么意思|比如|例如|" +
                "她说|他说|有人说|引用|翻译|改写|修改|(?:don't|do not|never|no need|how to|example|translate|rewrite|she said|he said)\\b",
        ).containsMatchIn(text)
        if (negated) return null
        val direct = Regex(
            "(?:给我|给我们|帮我|为我|想让你|想请你|你能|你可以|能不能|可不可以|请你|麻烦你).{0,24}" +
                "(?:写|寄|发|回).{0,10}信|(?:写|寄|发|回).{0,8}信.{0,12}(?:给我|给我们|好吗|好不好|吧)|" +
                "^(?:请|你|现在|再|可以|能否|能不能|可不可以|帮忙|帮我|给我|想要|来|我想要|我想收到|我想看){0,5}" +
                "(?:写|寄|发|回|收到|一封|封).{0,6}信[吧好吗呀呢嘛！!？?。\\s]*$",
        )
        // Lowercasing above lets this match "Please write me a letter".
        val english = Regex("(?:^|\\b(?:please|can you|could you|would you)\\s+)(?:write|send|compose|draft|reply).{0,35}\\bletter\\b")
        val continuation = Regex(
            "^(?:那|好|嗯|你|也|再|现在|请|请你|麻烦你|能不能|可不可以|能|可以|就|，|,|\\s)*(?:给我|帮我|为我)?(?:也|再|先)?(?:写|寄|回)(?:一|1)?封(?:信)?(?:吧|嘛|呀|呗|好吗|好不好|可以吗|行吗|呢|[！!？?。\\s])*$",
        )
        // Continuation must match the whole text: "好，再写一封吧" passes, but the same phrase inside a
        // longer sentence does not.
        val admitted = direct.containsMatchIn(text) || english.containsMatchIn(text) || continuation.matches(text)
        return if (admitted) m.id else null
    }

    /**
     * In REQUESTED mode a wake turn never allows a letter, while AUTO allows one with or without a
     * request.
     */
    fun available(mode: String, request: Long?, wake: Boolean = false) = when (mode(mode)) {
        InstantLetterRules.OFF -> false
        InstantLetterRules.REQUESTED -> !wake && request != null
        else -> true
    }

    fun offered(mode: String) = mode(mode) != InstantLetterRules.OFF

    /**
     * Returns null when sending is allowed, otherwise a reason. A requested letter is blocked only
     * by a receipt for the same request. An automatic letter is blocked by any receipt less than 6
     * hours old or dated in the future, and by two automatic receipts within 24 hours. For
     * example, at hour 30 with automatic receipts at hours 20 and 10, the cooldown passes but the
     * daily count is 2, so it is held.
     */
    fun held(mode: String, request: Long?, receipts: List<LetterDispatchEntity>, now: Long): String? {
        if (!available(mode, request)) return if (mode(mode) == InstantLetterRules.OFF) "这位 TA 的即时写信已关闭。"
        else "只在用户明确请求时写信；没有确认到这次请求。"
        if (request != null) {
            return if (receipts.any { it.requestMessageId == request }) "这次请求已经收到过一封信，不再重复寄出。" else null
        }
        if (receipts.any { it.createdAt > now || now - it.createdAt < InstantLetterRules.COOLDOWN }) {
            return "最近已经写过信，自动写信至少间隔 6 小时。"
        }
        val daily = receipts.count { it.requestMessageId == null && it.createdAt >= now - InstantLetterRules.DAY }
        return if (daily >= InstantLetterRules.DAILY_MAX) "最近 24 小时的自动写信次数已用完。" else null
    }

    /**
     * The key and value may use either quote style, with any case and spacing around the colon.
     */
    fun protocolPayload(raw: String) = Regex("[\"']message_type[\"']\\s*:\\s*[\"']letter[\"']", RegexOption.IGNORE_CASE).containsMatchIn(raw)

    /**
     * An empty string hides the text. When the letter tool is offered, text whose first non-space
     * character starts "{" or "```" is hidden too.
     */
    fun preview(raw: String, letterToolOffered: Boolean) =
        if (protocolPayload(raw) || (letterToolOffered && (raw.trimStart().startsWith("{") || raw.trimStart().startsWith("```")))) "" else raw

    /**
     * Throws IllegalArgumentException at the first problem. Origins and letter ids must each be
     * unique, and an origin must start with its companion id, such as "7:" for companion 7.
     * Receipts whose letter is not in letters are checked only on their own fields.
     */
    fun validateReceipts(receipts: List<LetterDispatchEntity>, letters: List<LetterEntity>, owners: Set<Long>) {
        require(receipts.map { it.origin }.distinct().size == receipts.size) { "信件投递记录重复" }
        require(receipts.map { it.letterId }.distinct().size == receipts.size) { "信件投递编号重复" }
        val letterById = letters.associateBy { it.id }
        receipts.forEach { receipt ->
            val valid = receipt.origin.length in 1..200 && receipt.origin.startsWith("${receipt.companionId}:") &&
                receipt.origin.none { it.isISOControl() } && receipt.companionId in owners && receipt.letterId > 0 &&
                receipt.createdAt >= 0 && (receipt.requestMessageId == null || receipt.requestMessageId > 0)
            require(valid) { "信件投递记录无效" }
            val letter = letterById[receipt.letterId]
            if (letter != null) require(
                letter.companionId == receipt.companionId && letter.author == "ai" && letter.sourceType == "instant" && !letter.draft,
            ) { "投递记录与信件不匹配" }
        }
    }
}
