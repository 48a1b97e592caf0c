package com.ixlavio.cleos.ai

/** When a letter's reply arrives; [key] is what the settings store. */
enum class ReplyWhen(val key: String, val label: String) {
    Soon("soon", "很快"),
    Day("day", "一天后"),
    Days("days", "三天后"),
    Week("week", "一周后");

    companion object {
        /** Looks up an option by its stored key, falling back to [Day]. */
        fun of(key: String?): ReplyWhen = entries.firstOrNull { it.key == key } ?: Day
    }
}
