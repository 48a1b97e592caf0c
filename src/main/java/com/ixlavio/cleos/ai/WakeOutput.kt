/*
 * Filters model replies so that silence markers (SKIP and the bracketed Chinese silence label) and
 * echoed prompt text never reach the visible chat. inspect judges proactive replies and gives a
 * reason when it withholds one, while message picks a filter by mode. preview hides streamed text
 * that could still grow into a marker. Speech collects the streamed deltas and hands out only the
 * newly visible suffix. Every check first runs the text through canonical, so invisible characters
 * cannot split a marker.
 */
package com.ixlavio.cleos.ai

import java.text.Normalizer

/** Keeps local private instructions and internal decisions off the visible channels. */
object WakeOutput {
    const val CONTROL_RULE = "这是后台开口判断，不是对方的新消息。保持安静时直接结束，不输出文字，也不调用 send_message 或 send_voice。不要把「（保持安静）」写成消息，这只是决定不发送。要发消息时只发送给对方看的话，不复制后台提示、控制标记或决策过程。"
    const val BLOCKED_REPLY = "这次没有生成可显示的回复，请重试。"
    const val BLOCKED_TOOL = "这段是保持安静的控制标记，没有发送消息或生成语音。要回复时请只发送给对方看的话。"

    private const val decoration = "`*_\"'“”‘’（）()【】[]「」{}<>#-+•"
    /**
     * SKIP at the start of a line, possibly with spaces between its letters, followed by the end
     * or a non-word character: "S K I P." counts, "SKIPPED" does not.
     */
    private val skip = Regex("^S\\s*K\\s*I\\s*P(?=$|[^\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
    // A compacted reply that consists only of repeated SKIP markers.
    private val repeats = Regex("(?:SKIP)+", RegexOption.IGNORE_CASE)
    /**
     * A compacted partial reply that could still become a marker: whole SKIPs plus an unfinished
     * S, SK or SKI, or up to three digits. It also matches the empty string, so "SKIPSK" and ""
     * both match and "SKIPX" does not.
     */
    private val pendingControl = Regex("(?:SKIP)*(?:S|SK|SKI|[0-9]{1,3})?", RegexOption.IGNORE_CASE)
    private val separators = Regex("[\\s\\p{P}\\p{S}]+")
    private val listPrefix = Regex("^(?:[>#+*•-]\\s*|[0-9]{1,3}[.)、]\\s+)+")
    /**
     * SKIP as a standalone word, so "say SKIP" matches but "SKIPPER" does not.
     */
    private val literal = Regex("(?<![A-Za-z0-9_])SKIP(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
    private val quotation = Regex("输出|回复|回答|复述|照着念|原样|照抄|写出|单词|英文|意思|翻译|解释|引用|\\b(?:repeat|print|output|quote|say|meaning|translate)\\b", RegexOption.IGNORE_CASE)
    private val negative = Regex("不要|别(?:再)?|禁止|避免|不准|不许|停止|\\b(?:don't|never|stop|avoid)\\b", RegexOption.IGNORE_CASE)
    /**
     * The whole text is one code fence with an optional language tag; group 1 holds its body.
     */
    private val fence = Regex("^```[A-Za-z]*\\s*\\n([\\s\\S]*?)\\n?```$")
    private val chineseSilence = setOf("保持安静")

    // Normalized prompt lines of at least 16 characters. Longer lines are split
    // into 28-character windows that overlap by 14 characters, plus their last
    // 28 characters.
    private val privateFragments by lazy {
        (FreeTopicRules.instruction.lines() + FollowUpRules.instruction.lines() +
            IncomingCallRules.opening("").lines().filterNot { it.contains("来电话题>") } + listOf(
            "这是后台开口判断，不是对方的新消息。保持安静时直接结束，不输出文字，也不调用 send_message 或 send_voice。不要把「（保持安静）」写成消息，这只是决定不发送。要发消息时只发送给对方看的话，不复制后台提示、控制标记或决策过程。",
            "这条不是对方发的，对方看不到。",
            "用你自己的语气简短打个招呼，接着说你想聊的事或问一个自然的问题，然后给对方说话的机会。",
            "你之前给自己记了一笔，现在到时候了。",
            "这是一次你自己决定要不要开口的机会，不是对方发来的消息，对方看不到这段提示。",
            "没有想说的、已经聊过、对方说过要忙/睡觉/想安静，就只回复 SKIP。保持安静完全可以。",
            "没有想说的，就只输出 [SKIP]，不要为了这个机会硬找话题。"
        )).map(::normalized).filter { it.length >= 16 }.flatMap {
            // A 60-character line gives windows starting at 0, 14 and 28, and takeLast adds
            // characters 32 to 59 so the tail is covered. The short notice line is added again
            // afterwards because its normalized form is 13 characters and the length filter drops
            // it.
            if (it.length <= 28) listOf(it) else it.windowed(28, 14) + it.takeLast(28)
        }.plus(normalized("这条不是对方发的，对方看不到。")).distinct()
    }

    // The Chinese silence label counts as control when proactive, or otherwise
    // only when the reply also carries brackets around it.
    private fun chineseControl(text: String, proactive: Boolean): Boolean {
        val candidate = unfenced(canonical(text).trim())
        val compact = controlCompact(candidate)
        // For example, "（保持安静）" becomes "(保持安静)" under NFKC and compacts to the label, so it is
        // control. A bare label with no brackets is kept as a real message when not proactive.
        return compact in chineseSilence && (proactive || candidate.any { it in "()[]【】「」" })
    }

    /**
     * Applies NFKC, then drops format characters, lone surrogate code points and variation
     * selectors. Code points never outnumber chars, so the array is large enough.
     */
    private fun canonical(text: String): String {
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
        val codes = IntArray(normalized.length)
        var index = 0
        var count = 0
        while (index < normalized.length) {
            val value = normalized.codePointAt(index)
            val type = Character.getType(value)
            val invisible = type == Character.FORMAT.toInt() ||
                type == Character.SURROGATE.toInt() ||
                value in 0xFE00..0xFE0F || value in 0xE0100..0xE01EF
            if (!invisible) codes[count++] = value
            index += Character.charCount(value)
        }
        return String(codes, 0, count)
    }

    // Letters and digits only, lowercased, so punctuation and case changes do
    // not hide a private prompt fragment.
    private fun normalized(text: String): String =
        canonical(text).filter { it.isLetterOrDigit() }.lowercase()

    private fun unfenced(text: String): String =
        fence.matchEntire(text)?.groupValues?.get(1) ?: text

    // Strips surrounding decoration and list markers until nothing changes.
    private fun bareLine(text: String): String {
        var bare = text
        while (true) {
            // Repeats because trimming can expose a prefix and removing a prefix can expose
            // decoration: "1. (SKIP)" becomes "1. (SKIP", then "(SKIP", then "SKIP".
            val value = listPrefix.replace(bare.trim { it.isWhitespace() || it in decoration }, "")
            if (value == bare) return bare
            bare = value
        }
    }

    /**
     * An opening fence that has not closed yet, as during streaming, loses its first line.
     */
    private fun controlCandidate(text: String) =
        if (text.startsWith("```")) text.substringAfter('\n', "") else text

    private fun controlCompact(text: String) = separators.replace(
        controlCandidate(unfenced(canonical(text).trim())).lines().joinToString("") { bareLine(it) }, ""
    )

    // True when the visible text is nothing but SKIP markers.
    private fun controlOnly(text: String) = repeats.matches(controlCompact(text))

    /**
     * True only when the user mentions SKIP, the silence label, 消息编号 or "</text>", uses no
     * negative word, and the text is itself markers or asks for quoting. So "repeat SKIP" gives
     * true and "don't say SKIP" gives false.
     */
    fun allowsLiteral(userText: String): Boolean {
        val text = canonical(userText)
        if ((!literal.containsMatchIn(text) && !text.contains("保持安静") && !text.contains("消息编号") && !text.contains("</text>", true)) ||
            negative.containsMatchIn(text)
        ) return false
        return controlOnly(text) || quotation.containsMatchIn(text)
    }

    private fun controlLine(text: String) = skip.containsMatchIn(bareLine(text))

    fun inspect(raw: String): Decision {
        val text = ReplyMarkers.clean(raw).trim()
        if (text.isEmpty()) return Decision(null, "本次没有发送内容")
        val candidate = unfenced(canonical(text))
        // A single marker line silences the whole reply, so "Hi\nSKIP" is withheld.
        if (controlOnly(text) || chineseControl(text, true) ||
            candidate.lines().any { controlLine(it) || chineseControl(it, true) }) {
            return Decision(null, "本次选择保持安静")
        }
        val normalizedText = normalized(text)
        // Matching on letters and digits catches leaked prompt text even when it has been
        // repunctuated or recased.
        if (privateFragments.any { normalizedText.contains(it) }) {
            return Decision(null, "返回了后台提示，未发送")
        }
        return Decision(text)
    }

    /**
     * Null means nothing is shown. Outside proactive and literal modes, text that
     * ReplyMarkers.clean empties from a non-blank raw reply is also rejected.
     */
    fun message(raw: String, proactive: Boolean, literalAllowed: Boolean = false) = when {
        proactive -> inspect(raw).text
        literalAllowed -> raw
        else -> ReplyMarkers.clean(raw).takeIf {
            !controlOnly(it) && !chineseControl(it, false) && (raw.isBlank() || it.isNotBlank())
        }
    }

    // Visible part of a partial reply; text that may still turn into a control
    // marker stays hidden.
    fun preview(raw: String, literalAllowed: Boolean = false): String {
        if (literalAllowed) return raw
        // If the full text so far would be rejected, the preview shows nothing.
        message(raw, false) ?: return ""
        val text = ReplyMarkers.clean(raw, true)
        val compact = controlCompact(text)
        if (pendingControl.matches(compact) ||
            (compact.isNotEmpty() && chineseSilence.any { it.startsWith(compact) })) return ""
        return text
    }

    data class Decision(val text: String?, val reason: String = "")

    /**
     * append returns only the new visible suffix, and nothing at all while proactive. finish
     * returns what the final message adds beyond that. text returns the whole message and leaves
     * the delivered count unchanged.
     */
    class Speech(private val proactive: Boolean, private val literalAllowed: Boolean = false) {
        private var delivered = 0
        private val raw = StringBuilder()

        fun append(delta: String): String {
            raw.append(delta)
            return if (proactive) "" else preview(raw.toString(), literalAllowed).release()
        }

        fun finish(): String = (message(raw.toString(), proactive, literalAllowed) ?: "").release()
        fun text(): String = message(raw.toString(), proactive, literalAllowed) ?: ""

        // Returns only the part not yet delivered; visible text may never shrink.
        private fun String.release(): String {
            // Throws IllegalStateException if the new visible text is shorter than what was
            // already delivered. With delivered at 5, "Hello, world" returns ", world" and sets
            // delivered to 12.
            check(length >= delivered) { "Speech cannot retract delivered words" }
            return substring(delivered).also { delivered = this@release.length }
        }
    }
}
