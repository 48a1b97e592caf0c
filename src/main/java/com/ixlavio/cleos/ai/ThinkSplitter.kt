package com.ixlavio.cleos.ai

/**
 * Separates `<think>…</think>` blocks (also `<thinking>`, `<thought>`) from streamed content.
 * A tag cut across two chunks is held back until the next chunk completes it.
 */
class ThinkSplitter {
    private var inside = false
    private var pending = ""

    fun split(text: String): List<ChatEvent> {
        val events = ArrayList<ChatEvent>(2)
        var rest = pending + text
        pending = ""
        while (rest.isNotEmpty()) {
            val tags = if (inside) CLOSERS else OPENERS
            val hit = tags.mapNotNull { tag -> rest.indexOf(tag, ignoreCase = true).takeIf { it >= 0 }?.let { it to tag } }
                .minByOrNull { it.first }
            if (hit == null) {
                // Keeps a tail that could be the start of a tag for the next chunk.
                val keep = tags.maxOf { tag -> (tag.length - 1 downTo 1).firstOrNull { rest.endsWith(tag.take(it), ignoreCase = true) } ?: 0 }
                emit(events, rest.dropLast(keep))
                pending = rest.takeLast(keep)
                break
            }
            emit(events, rest.substring(0, hit.first))
            inside = !inside
            rest = rest.substring(hit.first + hit.second.length)
        }
        return events
    }

    /** The held-back tail once the stream has ended. */
    fun finish(): List<ChatEvent> {
        val events = ArrayList<ChatEvent>(1)
        emit(events, pending)
        pending = ""
        return events
    }

    private fun emit(events: MutableList<ChatEvent>, text: String) {
        if (text.isEmpty()) return
        events += if (inside) ChatEvent.Reasoning(text, false) else ChatEvent.Delta(text)
    }

    private companion object {
        val OPENERS = listOf("<think>", "<thinking>", "<thought>")
    }
}
