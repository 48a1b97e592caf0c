package com.ixlavio.cleos.ai

/**
 * How the model names a received photo:
 * the newest one, or a specific `<messageId>-<ordinal>` reference.
 */
sealed interface PictureRef {
    /** The most recent photo. */
    data object Latest : PictureRef
    /** `<messageId>-<ordinal>`; ordinals start at 1. */
    data class Id(val messageId: Long, val index: Int) : PictureRef

    companion object {
        // digits, '-', digits, with optional leading `#` and spaces around '-' (`12 - 1`).
        private val ID = Regex("#?\\s*(\\d+)\\s*-\\s*(\\d+)")

        /** Parses the `picture` argument; `null` means invalid. */
        fun parse(ref: String): PictureRef? {
            val t = ref.trim()
            // An empty or blank argument also selects Latest.
            if (t.isEmpty() || t.equals("latest", ignoreCase = true) || t == "最近" || t == "最新") {
                return Latest
            }
            // Whole-string match: "#12 - 3" gives Id(12, 3), while extra text yields null.
            val m = ID.matchEntire(t) ?: return null
            // Numbers too long for Long or Int yield null rather than throwing.
            val id = m.groupValues[1].toLongOrNull() ?: return null
            val index = m.groupValues[2].toIntOrNull() ?: return null
            if (index < 1) return null
            return Id(id, index)
        }
    }
}
