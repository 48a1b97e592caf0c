package com.ixlavio.cleos.ui.chat

/**
 * Finds what a message's text needs typeset: Markdown, TeX formulas (`$…$`, `$$…$$`, `\(…\)`, `\[…\]`),
 * inline TeX text commands ([LatexTextStyles]) and HTML colour tags. [scan] puts a private-use token in
 * place of each formula, text command and colour tag, so Markdown leaves them alone; the typesetter
 * puts them back as pictures and spans.
 */
object MessageMarkup {
    data class Style(val token: String, val fragment: LatexTextStyles.Fragment)
    data class Formula(val token: String, val tex: String, val raw: String)
    data class Tint(val start: String, val end: String, val requested: String)
    data class Plan(val markdown: String, val styles: List<Style>, val formulas: List<Formula>, val tints: List<Tint>)

    private val formula = Regex("""\$\$([\s\S]+?)\$\$|\\\[([\s\S]+?)\\]|\\\(([\s\S]+?)\\\)|(?<![\\$])\$(?!\s)([^$\n]+?)(?<!\s)\$(?!\d)""")
    private val tint = Regex("""<font\s+color\s*=\s*["']?([#\w]+)["']?\s*>([\s\S]*?)</font>|<span\s+style\s*=\s*["']\s*color\s*:\s*([#\w]+)\s*;?\s*["']\s*>([\s\S]*?)</span>""", RegexOption.IGNORE_CASE)
    private val markdown = Regex("""\*\*|__|~~|`|^\s{0,3}#{1,6}\s|^\s{0,3}[-*+]\s|^\s{0,3}\d+\.\s|^\s{0,3}>|\[[^\]]+]\([^)]+\)|^\s{0,3}(?:-{3,}|\*{3,})\s*$|(?<![*\w])\*[^*\s][^*\n]*\*""", RegexOption.MULTILINE)
    private val unsafe = Regex("""\\(?:def|edef|gdef|let|newcommand|renewcommand|input|include|write|read|openin|openout|loop|csname|catcode|expandafter|href|url)\b""")
    private val leadingColor = Regex("""^\s*\\color\{([^{}]*)}([\s\S]*)$""")
    private val wholeTextColor = Regex("""^\s*\\textcolor\{([^{}]*)}\{([\s\S]*)}\s*$""")

    /** True when the text has anything [scan] would typeset; plain text takes the light path. */
    fun needsRendering(text: String): Boolean =
        formula.containsMatchIn(text) || tint.containsMatchIn(text) || markdown.containsMatchIn(text) ||
            LatexTextStyles.mayContain(text)

    fun scan(source: String): Plan {
        val formulas = mutableListOf<Formula>()
        val tints = mutableListOf<Tint>()
        val styles = mutableListOf<Style>()
        var text = formula.replace(source) { m ->
            val tex = m.groupValues.drop(1).first { it.isNotEmpty() }
            token('F', formulas.size).also { formulas += Formula(it, tex, m.value) }
        }
        text = tint.replace(text) { m ->
            val color = m.groups[1]?.value ?: m.groups[3]?.value.orEmpty()
            val inner = m.groups[2]?.value ?: m.groups[4]?.value.orEmpty()
            val n = tints.size
            Tint(token('T', n), token('E', n), color).also { tints += it }.let { it.start + inner + it.end }
        }
        if (LatexTextStyles.mayContain(text)) {
            val out = StringBuilder()
            var i = 0
            while (i < text.length) {
                val fragment = if (text[i] == '\\' || text[i] == '{') LatexTextStyles.at(text, i) else null
                if (fragment != null && fragment.consumed > 0) {
                    val t = token('S', styles.size)
                    styles += Style(t, fragment)
                    out.append(t)
                    i += fragment.consumed
                } else out.append(text[i++])
            }
            text = out.toString()
        }
        return Plan(text, styles, formulas, tints)
    }

    /** A formula's TeX without its colour command, and the colour it asked for (null when none). */
    fun withoutMathColors(tex: String): Pair<String, String?> {
        wholeTextColor.matchEntire(tex)?.let { return it.groupValues[2] to it.groupValues[1] }
        leadingColor.matchEntire(tex)?.let { return it.groupValues[2] to it.groupValues[1] }
        return tex to null
    }

    /** Whether [tex] may be handed to the TeX renderer: short, and no macro definitions, file or link commands. */
    fun safe(tex: String): Boolean = tex.isNotBlank() && tex.length <= 1_000 && !unsafe.containsMatchIn(tex)

    private fun token(kind: Char, n: Int) = "\uE000$kind$n\uE001"
}

/** Splits a message's text into plain parts and links that may be opened ([MessageTypesetter.safeUrl]). */
object ChatLinks {
    data class Part(val text: String, val url: String?)

    private val link = Regex("""https?://[^\s<>"'，。！？；：、（）【】「」《》]+""", RegexOption.IGNORE_CASE)

    fun parts(text: String): List<Part> {
        val parts = mutableListOf<Part>()
        var at = 0
        for (m in link.findAll(text)) {
            // Closing punctuation at the end of a sentence is not part of the link.
            val url = m.value.trimEnd('.', ',', ')', ']', '!', '?', ';', ':')
            if (!MessageTypesetter.safeUrl(url)) continue
            if (m.range.first > at) parts += Part(text.substring(at, m.range.first), null)
            parts += Part(url, url)
            at = m.range.first + url.length
        }
        if (at < text.length) parts += Part(text.substring(at), null)
        return parts
    }
}
