package com.ixlavio.cleos.ai

/** LRC lyrics: "[mm:ss.xx]text" lines, a line may carry several time tags. */
object Lrc {
    private val tag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** The timed lines of [text] in time order; lines without a time tag (such as [ar:…]) are left out. */
    fun parse(text: String): List<LyricLine> = text.lineSequence().flatMap { line ->
        val tags = generateSequence(tag.matchAt(line, 0)) { tag.matchAt(line, it.range.last + 1) }.toList()
        val words = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
        tags.map { match ->
            val (minutes, seconds, fraction) = match.destructured
            LyricLine(minutes.toLong() * 60_000 + seconds.toLong() * 1_000 + fraction.padEnd(3, '0').toLong(), words)
        }
    }.sortedBy { it.atMs }.toList()

    /** Index of the line sung at [positionMs]: the last one started by then; -1 before the first. */
    fun at(words: List<LyricLine>, positionMs: Long): Int = words.indexOfLast { it.atMs <= positionMs }
}
