package com.ixlavio.cleos.ai

/** Reply-wait policy. */
object ReplyWaitRules {
    /** Selectable quiet windows, in seconds. */
    val OPTIONS = listOf(1, 3, 5, 10)

    /** Longest a reply is held after the first message, in milliseconds. */
    const val MAX_HOLD = 30_000L

    /** Unknown values fall back to the default of 3 seconds. */
    fun seconds(value: Int): Int = if (value in OPTIONS) value else 3

    /**
     * [sinceSend] times the wait since the first message; [sinceQuiet] times
     * the current pause. Transcribing always blocks; otherwise the reply is
     * ready once [MAX_HOLD] has passed, or when not composing and the quiet
     * window has elapsed.
     */
    fun ready(
        sinceSend: Long,
        sinceQuiet: Long,
        seconds: Int,
        composing: Boolean,
        transcribing: Boolean,
    ): Boolean {
        if (transcribing) return false
        // Checked before composing, so a reply held for 30,000 ms is released even mid-typing.
        if (sinceSend >= MAX_HOLD) return true
        // An unknown value such as 7 falls back to 3, requiring 3,000 ms of quiet.
        return !composing && sinceQuiet >= seconds(seconds) * 1_000L
    }
}
