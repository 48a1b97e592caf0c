package com.ixlavio.cleos.ai

/** Turns written reply sentences into what is spoken and shown during a call. */
object CallSpeech {
    private val acted = Regex("（[^）]*）|\\([^)]*\\)|\\*[^*]*\\*|【[^】]*】")
    private val marks = Regex("[#*_`~>|]")

    /** The sentence without stage directions in brackets or asterisks and without markdown marks. */
    fun clean(sentence: String): String =
        sentence.replace(acted, "").replace(marks, "").replace(Regex("\\s+"), " ").trim()

    /** Appends [words] to what was said, with a space only between two Latin letters or digits. */
    fun join(builder: StringBuilder, words: String) {
        if (words.isEmpty()) return
        if (builder.isNotEmpty() && builder.last().isLetterOrDigit() && builder.last().code < 128 &&
            words.first().isLetterOrDigit() && words.first().code < 128) builder.append(' ')
        builder.append(words)
    }
}
