/*
 * Turns free text into search terms without an external tokenizer. extractTerms splits on
 * separator runs, cuts CJK runs into overlapping two- and three-character pieces, and keeps Latin
 * or digit runs whole. toIndexTokens joins up to 128 terms for the index, toFtsMatchQuery ORs up
 * to 14 quoted terms, and fallbackBm25Score scores a document by counted term hits.
 */
package com.ixlavio.cleos.ai

import kotlin.math.ln

/**
 * 轻量中文切词：不依赖第三方 NLP 库，为全文索引提供 token 流；
 * [toFtsMatchQuery] 负责把用户问句拆成 OR 短语。
 */
object CjkTextAnalyzer {

    private val NON_WORD = Regex("[^\\p{L}\\p{N}\\u4E00-\\u9FFF]+")

    /**
     * Only the basic ideograph block counts; kana and extension ideographs fall into the Latin
     * run.
     */
    fun isCjk(ch: Char): Boolean = ch in '\u4E00'..'\u9FFF'

    /** 抽取去重后的检索词（CJK 二/三元 + 拉丁/数字段，后者至少两字符）。 */
    fun extractTerms(raw: String, maxTerms: Int = 96): List<String> {
        val clean =
            raw
                .replace(Regex("\\s+"), " ")
                .trim()
        if (clean.isEmpty()) return emptyList()
        // Drops duplicates but keeps first-seen order, so take(maxTerms) keeps the earliest terms.
        val terms = LinkedHashSet<String>()
        val spans = NON_WORD.split(clean).filter { it.isNotEmpty() }
        for (span in spans) {
            val lower = span.lowercase()
            val cjkRun = StringBuilder()
            val latinRun = StringBuilder()
            fun flushCjk() {
                val s = cjkRun.toString()
                cjkRun.clear()
                if (s.isEmpty()) return
                when {
                    // "天气" yields 天气, 天 and 气; a lone "天" yields itself.
                    s.length <= 2 -> {
                        terms.add(s)
                        if (s.length == 2) {
                            terms.add(s.substring(0, 1))
                            terms.add(s.substring(1, 2))
                        }
                    }
                    else -> {
                        // Longer runs give trigrams then bigrams but no single characters: "天气好"
                        // gives 天气好, 天气 and 气好.
                        for (i in 0..s.length - 3) terms.add(s.substring(i, i + 3))
                        for (i in 0..s.length - 2) terms.add(s.substring(i, i + 2))
                    }
                }
            }
            fun flushLatin() {
                val s = latinRun.toString()
                latinRun.clear()
                // Single letters or digits are dropped: "a1" is kept, "x" is not.
                if (s.length >= 2) terms.add(s)
            }
            for (ch in lower) {
                when {
                    isCjk(ch) -> {
                        flushLatin()
                        cjkRun.append(ch)
                    }
                    else -> {
                        flushCjk()
                        latinRun.append(ch)
                    }
                }
                // A flush can add several terms, so the set may briefly pass maxTerms; the final
                // take trims it.
                if (terms.size >= maxTerms) break
            }
            if (terms.size < maxTerms) flushCjk()
            if (terms.size < maxTerms) flushLatin()
            if (terms.size >= maxTerms) break
        }
        return terms.take(maxTerms)
    }

    /** 写入全文索引的文本（空格分隔）。 */
    fun toIndexTokens(raw: String): String =
        extractTerms(raw, maxTerms = 128).joinToString(separator = " ")

    /** FTS MATCH 表达式：各检索词以 OR 连接，词为去掉引号后的双引号短语。 */
    fun toFtsMatchQuery(query: String): String {
        val parts =
            extractTerms(query, maxTerms = 14)
                .map { it.replace("\"", "").trim() }
                .filter { it.isNotEmpty() }
        // Empty when no usable term remains, so callers get no MATCH expression.
        if (parts.isEmpty()) return ""
        return parts.joinToString(" OR ") { p -> "\"$p\"" }
    }

    /** 极简 TF 加权兜底打分；无 IDF，按词长加权并以文档长度的对数归一。 */
    fun fallbackBm25Score(queryTerms: List<String>, docText: String): Double {
        if (queryTerms.isEmpty() || docText.isBlank()) return 0.0
        val doc = docText.lowercase()
        var score = 0.0
        // Length is floored at 16: a 10-character document uses ln(17), about 2.83.
        val docLenNorm = ln(doc.length.coerceAtLeast(16) + 1.0)
        for (qt in queryTerms) {
            var idx = doc.indexOf(qt)
            if (idx < 0) continue
            var tf = 0
            // Counts non-overlapping hits, at most 6 per term, matching terms as given against the
            // lowercased text.
            while (idx >= 0 && tf < 6) {
                tf++
                idx = doc.indexOf(qt, idx + qt.length.coerceAtLeast(1))
            }
            val freqw =
                when {
                    qt.length == 1 -> 0.5
                    qt.length == 2 -> 1.4
                    else -> 2.2
                }
            // A bigram found 3 times in a 100-character document adds 3 × 1.4 / ln(101), about
            // 0.91.
            score += (tf * freqw) / docLenNorm
        }
        return score
    }
}
