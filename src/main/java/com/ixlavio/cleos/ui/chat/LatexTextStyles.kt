/*
 * Turns a small set of LaTeX-style text commands, starting at a backslash or opening brace, into
 * runs of visible text tagged with size, bold, italic and color. at screens the position, then a
 * fresh Reader walks the source with one cursor, carrying a Style down through nested braces. Any
 * failed check inside Reader throws, and at turns that into null. whole accepts only a string that
 * is one fragment from end to end.
 */
package com.ixlavio.cleos.ui.chat

/** Deliberately small subset of common inline LaTeX text commands.
 * It is not a TeX implementation. */
object LatexTextStyles {
    data class Style(
        val scale: Float = 1f,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val color: String? = null,
    )

    /** @property runs Contiguous visible spans. 
     * @property consumed Number of source characters consumed from the fragment's start. */
    data class Fragment(val consumed: Int, val runs: List<Run>) {
        val text: String get() = runs.joinToString("") { it.text }
    }
    /** @property text Visible text after command extraction. 
     * @property style Resolved top-level text style for that span. */
    data class Run(val text: String, val style: Style)

    /**
     * Size commands fold into three scales: the four smaller sizes share 0.90, normalsize is 1,
     * and the five larger sizes share 1.18.
     */
    private val scales = mapOf(
        "tiny" to 0.90f, "scriptsize" to 0.90f, "footnotesize" to 0.90f, "small" to 0.90f,
        "normalsize" to 1f, "large" to 1.18f, "Large" to 1.18f, "LARGE" to 1.18f, "huge" to 1.18f, "Huge" to 1.18f,
    )
    /**
     * Commands that take a braced argument; at the root only these and the size commands are
     * accepted.
     */
    private val wrappers = setOf("textbf", "textmd", "textnormal", "textit", "emph", "textrm", "text", "textcolor")
    /**
     * Cheap prefilter: a known command name ending at a word boundary, or a brace followed by a
     * declaration such as \bfseries.
     */
    private val start = Regex("""\\(?:textbf|textmd|textnormal|textit|emph|textrm|text|textcolor|tiny|scriptsize|footnotesize|small|normalsize|large|Large|LARGE|huge|Huge)\b|\{\s*\\(?:color|bfseries|mdseries|itshape|upshape|tiny|scriptsize|footnotesize|small|normalsize|large|Large|LARGE|huge|Huge)\b""")

    fun mayContain(text: String): Boolean = start.containsMatchIn(text)

    /** @param source Text being searched. 
     * @param at Candidate command backslash or opening brace. */
    fun at(source: String, at: Int): Fragment? {
        if (source.getOrNull(at) !in listOf('\\', '{')) return null
        /**
         * A backslash just before this position means the character is itself escaped, as in \{,
         * so no fragment starts here.
         */
        if (at > 0 && source[at - 1] == '\\') return null
        val commandAt = if (source[at] == '{') {
            var after = at + 1
            while (source.getOrNull(after)?.isWhitespace() == true) after++
            after
        } else at
        if (source.getOrNull(commandAt) != '\\') return null
        /**
         * Every failed check throws, and runCatching maps that to null, so a partial result is
         * never returned.
         */
        return runCatching { Reader(source, at).read() }.getOrNull()
    }

    fun whole(source: String): Fragment? {
        val trimmed = source.trim()
        // For \textbf{Hi} consumed is 11, the trimmed length, so the fragment is kept; with
        // \textbf{Hi} x after trimming, consumed is shorter and the result is null.
        return at(trimmed, 0)?.takeIf { it.consumed == trimmed.length && it.text.none { c -> c == '^' || c == '_' } }
    }

    private class Reader(
        private val source: String,
        private val begin: Int,
    ) {
        private var p = begin
        private val result = mutableListOf<Run>()
        /**
         * Set only when a recognized command applied, so a plain group like {abc} still yields
         * null.
         */
        private var touched = false

        fun read(): Fragment? {
            if (source[p] == '{') scope(Style(), 0) else command(Style(), 0, root = true)
            return if (touched && result.isNotEmpty()) Fragment(p - begin, result.toList()) else null
        }

        /**
         * Caps the characters read since begin at 1600 and the run count at 96; exceeding either
         * throws.
         */
        private fun checkBound() = require(p - begin <= 1600 && result.size <= 96)

        private fun skipSpace() {
            while (source.getOrNull(p)?.isWhitespace() == true) { p++; checkBound() }
        }

        private fun word(): String {
            require(source.getOrNull(p) == '\\'); p++
            val from = p
            while (source.getOrNull(p)?.isLetter() == true && source[p].code < 128) p++
            require(p > from)
            checkBound()
            return source.substring(from, p)
        }

        private fun color(): String {
            skipSpace(); require(source.getOrNull(p) == '{'); p++
            val from = p
            // Scans about 21 characters at most for the closing brace; the value must then be 1 to
            // 16 letters or # with six hex digits.
            while (source.getOrNull(p) != '}' && p < source.length && p - from <= 20) p++
            require(source.getOrNull(p) == '}')
            val value = source.substring(from, p).trim(); p++; checkBound()
            require(value.matches(Regex("""[a-zA-Z]{1,16}|#[0-9a-fA-F]{6}""")))
            return value
        }

        private fun append(text: String, style: Style) {
            if (text.isEmpty()) return
            val last = result.lastOrNull()
            // Text in an unchanged style extends the last run, so characters appended one at a
            // time still form one run per style change.
            if (last?.style == style) result[result.lastIndex] = Run(last.text + text, style)
            else result.add(Run(text, style))
            checkBound()
        }

        private fun scope(initial: Style, depth: Int) {
            require(depth < 12 && source.getOrNull(p) == '{')
            p++
            var style = initial

            while (p < source.length && source[p] != '}') {
                checkBound()
                when (source[p]) {
                    '\\' -> {
                        val escaped = source.getOrNull(p + 1)
                        // Escaped specials become literal text and a doubled backslash becomes a
                        // newline; any other backslash starts a command.
                        if (escaped in listOf('{', '}', '\\', '%', '#', '$', '_', '&')) {
                            append(if (escaped == '\\') "\n" else escaped.toString(), style); p += 2
                        } else style = command(style, depth + 1, false)
                    }
                    '{' -> scope(style, depth + 1)
                    '`' -> error("Code stays literal")
                    else -> { append(source[p].toString(), style); p++ }
                }
            }
            require(source.getOrNull(p) == '}'); p++; checkBound()
        }

        private fun command(style: Style, depth: Int, root: Boolean): Style {
            val name = word()
            scales[name]?.let { scale ->
                touched = true
                // At the root a size command needs a braced argument and hands back the caller's
                // style; inside a group it acts as a declaration.
                return if (root) {
                    skipSpace()
                    scope(style.copy(scale = scale), depth + 1)
                    style
                } else style.copy(scale = scale)
            }
            if (!root && name in setOf("color", "bfseries", "mdseries", "itshape", "upshape")) {
                touched = true
                return when (name) { "bfseries" -> style.copy(bold = true); "mdseries" -> style.copy(bold = false)
                    "itshape" -> style.copy(italic = true); "upshape" -> style.copy(italic = false); else -> style.copy(color = color()) }
            }
            require(name in wrappers)
            val next = when (name) {
                "textbf" -> style.copy(bold = true)
                "textmd" -> style.copy(bold = false)
                "textit", "emph" -> style.copy(italic = true)
                "textnormal", "textrm" -> style.copy(bold = false, italic = false)
                "textcolor" -> style.copy(color = color())
                else -> style
            }
            touched = true
            skipSpace()
            scope(next, depth + 1)
            return style
        }

    }
}
