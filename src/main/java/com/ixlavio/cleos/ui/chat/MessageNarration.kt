package com.ixlavio.cleos.ui.chat

/** 把正文拆成行，并标出整行是旁白（整行被括号包住的说明）的行。 */
object MessageNarration {

    data class Line(val text: String, val aside: Boolean)

    /** 逐行同时跟踪代码围栏 —— 围栏里的括号是代码，不是旁白。 */
    fun lines(raw: String): List<Line> {
        /**
         * Stays null outside a fence and holds the marker ("```" or "~~~") that opened the current
         * one.
         */
        var fence: String? = null
        return raw.split('\n').map { line ->
            val opens = line.trim().let {
                when {
                    it.startsWith("```") -> "```"
                    it.startsWith("~~~") -> "~~~"
                    else -> null
                }
            }
            // Fence delimiter lines count as inside the fence, both the one that opens it and the
            // one that closes it.
            val inFence = fence != null || opens != null
            // Only the same marker closes a fence. A "~~~" line inside a "```" fence leaves it
            // open.
            if (opens != null) fence = if (fence == opens) null else fence ?: opens
            Line(line, !inFence && standalone(line.trim()))
        }
    }

    private fun standalone(text: String): Boolean {
        if (text.length < 3 || text.first() !in "(（") return false
        // A line containing a link is never treated as an aside.
        if ("://" in text) return false
        val inner = text.substring(1, text.length - 1).trim()
        if (inner.isEmpty()) return false
        // Bare numbering markers — `(1)`, `（２）`, `(a)` — and the `消息编号 #12` form are not asides.
        if (inner.matches(Regex("""[0-9０-９]+|[A-Za-z]"""))) return false
        if (inner.matches(Regex("""消息编号\s*[#＃]?\s*[0-9０-９]+"""))) return false
        // Inner text made up only of operators, digits and latin letters is a formula; keep it inline.
        if (inner.any { it in "=+*/^<>" }) {
            // For example "(x = 2)" is kept inline, while "(好=1)" can still be an aside.
            if (inner.matches(Regex("""[A-Za-z0-9_ \t=+*/^<>.,:%°−-]+"""))) return false
        }
        // Every bracket must match its own kind, and the opening bracket must close exactly at the
        // last character; closing earlier means the line is not wrapped as a whole.
        val open = ArrayDeque<Char>()
        var depth = 0
        for (ch in text) {
            when (ch) {
                '(' -> open.addLast(')')
                '（' -> open.addLast('）')
                ')', '）' -> if (open.removeLastOrNull() != ch) return false
                else -> {}
            }
            // depth is the character index. Once the stack empties before the last character, the
            // outer bracket has closed early: "(a)(b)" fails at index 2.
            if (open.isEmpty() && depth < text.lastIndex) return false
            depth++
        }
        return open.isEmpty()
    }
}
