/*
 * Builds "pat" records between the user and the AI and turns them into a display line and a prompt
 * for the model. again() either extends the previous record or starts a new one. cleanVerb and
 * cleanSuffix normalize the input that goes into a record, and encode/decode store it as JSON.
 * line() and forModel() both read who, verb, count and suffix, and the DIZZY_AT and HEAVY_AT
 * thresholds add extra wording.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 拍一拍（Pat）：
 *   - 同一个人在 [STREAK_MS] 内连拍 → 只更新 count，不起新卡；
 *   - [line] 生成显示给用户的文案，[forModel] 生成喂给模型的提示。
 */
object Pats {
    /**
     * Values of PatRecord.who: ME means the user patted themself, and AI means the user patted the
     * AI.
     */
    const val ME = "me"
    const val AI = "ai"
    /** AI 拍了我。 */
    const val FROM_AI = "from_ai"

    /** 默认动词（[cleanVerb] 的缺省值）。 */
    const val VERB = "拍"

    /** 候选动词池。 */
    val VERBS = listOf("拍", "戳", "摸", "抱", "揉")

    /** 连续拍同一个人的合并窗口（ms）。窗口内 → 只更新 count。 */
    const val STREAK_MS = 4_000L

    /** AI 被拍到这个下数起，[forModel] 改用「拍个不停」的提示。 */
    const val HEAVY_AT = 10

    /** AI 被拍到这个下数起，[line] 的文案后面加「别拍啦，要晕了」。 */
    private const val DIZZY_AT = 8

    private val json = Json { ignoreUnknownKeys = true }

    fun encode(r: PatRecord): String = json.encodeToString(PatRecord.serializer(), r)
    fun decode(raw: String?): PatRecord? {
        if (raw.isNullOrBlank()) return null
        // Malformed JSON returns null instead of throwing, the same as blank input.
        return runCatching { json.decodeFromString<PatRecord>(raw) }.getOrNull()
    }

    /** 拍后缀归一：去首尾空白、换行换成空格、最多 [SUFFIX_MAX] 字。 */
    fun cleanSuffix(s: String): String =
        s.trim().replace('\n', ' ').take(SUFFIX_MAX)

    /** 只取首个码点（不拆代理对）；空串回默认 [VERB]。 */
    fun cleanVerb(s: String): String {
        val t = s.trim()
        if (t.isEmpty()) return VERB
        // codePointAt keeps a surrogate pair together, so an emoji verb stays whole.
        val cp = t.codePointAt(0)
        return String(Character.toChars(cp))
    }

    const val SUFFIX_MAX = 12

    /** 在现有拍拍之上叠加一次（同人、窗口内）还是起新卡（换人或过了窗口）。 */
    fun again(prev: PatRecord?, prevAt: Long, who: String, verb: String, suffix: String, now: Long): PatRecord =
        if (prev != null && prev.who == who && now - prevAt <= STREAK_MS)
            /**
             * Example: a record with count 3 at prevAt 1000 and the same who at now 5000 gives
             * 4000 <= STREAK_MS, so count becomes 4. At 5001, a new record with count 1 starts.
             */
            prev.copy(count = prev.count + 1, verb = verb, suffix = suffix)
        else
            PatRecord(who = who, count = 1, verb = verb, suffix = suffix)

    /** 「V了V」（拍了拍/戳了戳）。 */
    private fun once(v: String): String = v + "了" + v

    /** AI 被拍满 [HEAVY_AT] 下。 */
    fun heavy(r: PatRecord): Boolean = r.who == AI && r.count >= HEAVY_AT

    /** 显示给用户的气泡文案。 */
    fun line(r: PatRecord, aiName: String): String {
        if (r.who == FROM_AI) {
            val name = aiName.ifBlank { "TA" }
            val h = once(r.verb)
            return "“${name}”${h}我${r.suffix}"
        }
        val target = when (r.who) {
            ME -> "自己"
            else -> "“${aiName.ifBlank { "TA" }}”${r.suffix}"
        }
        val body = if (r.count <= 1) "我" + once(r.verb) + target
        else "我连${r.verb}了" + target + " " + r.count + " 下"
        return if (r.who == AI && r.count >= DIZZY_AT) "$body（别拍啦，要晕了）" else body
    }

    /**
     * 喂给模型的提示：单次转述「拍了拍」，连拍报次数；
     * [heavy] 时加「拍个不停。回一两句就好」。
     */
    fun forModel(r: PatRecord): String {
        val h = once(r.verb)
        val who = if (r.who == ME) "自己" else "你${r.suffix}"
        // The heavy check comes first, so from 10 pats on the AI, the plain streak wording is
        // never used.
        if (heavy(r)) return "（对方连${r.verb}了$who ${r.count} 下，拍个不停。回一两句就好）"
        return if (r.count <= 1) "（对方${h}$who）"
        else "（对方连${r.verb}了$who ${r.count} 下）"
    }
}
