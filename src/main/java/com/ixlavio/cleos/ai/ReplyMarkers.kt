package com.ixlavio.cleos.ai

object ReplyMarkers {
    private val MESSAGE_ID_HEADER =
        Regex("""^[ \t]*[（(]消息编号[ \t]*[#＃][ \t]*[0-9０-９]+[）)][ \t]*$""")
    /**
     * Matches every prefix of a header, down to a lone opening parenthesis.
     */
    private val PARTIAL_ID_OPENING =
        Regex("""^[ \t]*[（(](?:消(?:息(?:编(?:号[ \t]*(?:[#＃][ \t]*[0-9０-９]*)?)?)?)?)?$""")
    private val ORPHAN_TEXT_CLOSE = Regex("""</text>\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Matches every prefix of "</text>" at the end, down to a lone "<".
     */
    private val PENDING_TEXT_CLOSE =
        Regex("""<(?:/(?:t(?:e(?:x(?:t(?:>)?)?)?)?)?)?$""", RegexOption.IGNORE_CASE)
    private val TEXT_OPEN = Regex("""<text(?:\s|>)""", RegexOption.IGNORE_CASE)

    /**
     * Removes message ID header lines and a dangling `</text>` tag from a reply.
     * While [streaming], a partially typed header on the last line and a
     * partially typed closing tag at the end are removed as well.
     */
    fun clean(raw: String, streaming: Boolean = false): String {
        val visible =
            raw.split('\n').mapIndexedNotNull { index, originalLine ->
                val line = originalLine.removeSuffix("\r")
                when {
                    MESSAGE_ID_HEADER.matches(line) -> null
                    // Only the last line can still be growing, so only there is a partial header
                    // dropped.
                    streaming && index == raw.split('\n').lastIndex &&
                        PARTIAL_ID_OPENING.matches(line) -> null
                    else -> line
                }
            }.joinToString("\n")
        // Trimming removes the trailing newline left by a dropped partial last line.
        val withoutHeaders = if (streaming) visible.trimEnd() else visible
        // Text containing a code fence or an opening <text> tag is left as is.
        val skipTagRules = withoutHeaders.contains("```") || withoutHeaders.contains(TEXT_OPEN)
        val orphanStart =
            if (skipTagRules) -1
            else ORPHAN_TEXT_CLOSE.find(withoutHeaders)?.range?.first
                ?: if (streaming) {
                    // Tried only when no complete closing tag is found; e.g. "hi </te" becomes
                    // "hi".
                    PENDING_TEXT_CLOSE.find(withoutHeaders)?.range?.first ?: -1
                } else {
                    -1
                }
        return if (orphanStart < 0) {
            withoutHeaders
        } else {
            withoutHeaders.substring(0, orphanStart).trimEnd()
        }
    }
}
