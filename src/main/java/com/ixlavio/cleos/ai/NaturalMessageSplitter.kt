package com.ixlavio.cleos.ai

/**
 * Multi-burbuja solo cuando el texto YA trae saltos naturales (doble salto).
 * El fallback es siempre un solo bloque. Lo no partible (code fences,
 * listas, títulos) o demasiado largo va entero en una sola burbuja.
 */
object NaturalMessageSplitter {
    private const val MAX_PARTS = 5
    private const val MAX_SPLIT_LENGTH = 360
    /**
     * Matches an empty line, which may hold spaces or tabs, with LF or CRLF endings; extra
     * newlines after it join the same separator.
     */
    private val BLANK_LINE = Regex("""\r?\n[ \t]*\r?\n+""")
    private val HEADING_LINE = Regex("""(?m)^#{1,6}\s+""")
    private val LIST_LINE = Regex("""(?m)^\s*(?:[-*•]|\d+[.)])\s+""")

    fun split(body: String): List<String> {
        val clean = body.trim()
        if (clean.isEmpty()) return emptyList()
        if (clean.length > MAX_SPLIT_LENGTH) return listOf(clean)
        if (clean.contains("```") || HEADING_LINE.containsMatchIn(clean) || LIST_LINE.containsMatchIn(clean)) {
            return listOf(clean)
        }
        val blocks = BLANK_LINE.split(clean)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Fewer than two blocks, or more than MAX_PARTS, falls back to the whole trimmed text as
        // one bubble.
        return if (blocks.size in 2..MAX_PARTS) blocks else listOf(clean)
    }
}
