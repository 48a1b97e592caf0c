package com.ixlavio.cleos.ai

/** Cuts streamed text into whole sentences as they complete. */
class Sentences {
    private val pending = StringBuilder()

    /** Adds [text] and returns the sentences it completed (each trimmed, blanks left out). */
    fun add(text: String): List<String> {
        pending.append(text)
        val done = mutableListOf<String>()
        var start = 0
        var i = 0
        while (i < pending.length) {
            if (pending[i] in ENDS) {
                // Closing quotes and repeated marks stay with the sentence they end.
                while (i + 1 < pending.length && (pending[i + 1] in ENDS || pending[i + 1] in CLOSERS)) i++
                pending.substring(start, i + 1).trim().takeIf { it.isNotEmpty() }?.let(done::add)
                start = i + 1
            }
            i++
        }
        pending.delete(0, start)
        return done
    }

    /** What is left after the last sentence end, or null when nothing is. */
    fun end(): String? = pending.toString().trim().also { pending.clear() }.ifEmpty { null }

    private companion object {
        const val ENDS = "。！？!?；;…\n"
        const val CLOSERS = "”’」』\"')）"
    }
}
