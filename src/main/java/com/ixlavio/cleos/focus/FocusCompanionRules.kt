/*
 * Decides whether a companion reply may be requested at a focus phase's start or end, from that
 * boundary's stored status.
 */
package com.ixlavio.cleos.focus

/** 专注开始与结束时 companion 回复的状态规则。 */
object FocusCompanionRules {
    val STATES = setOf("off", "pending", "running", "ready", "silent", "failed", "skipped")

    fun state(s: FocusSession, end: Boolean) = if (end) s.endReplyStatus else s.startReplyStatus
    fun text(s: FocusSession, end: Boolean) = if (end) s.endReply else s.startReply
    fun boundary(s: FocusSession, end: Boolean) = s.companionId != null && s.phase == "focus" &&
        if (end) s.status in setOf("completed", "ended") else s.active
    /**
     * Pending is requestable and failed only with retry; the end boundary needs completed or
     * ended, so interrupted sessions never qualify.
     */
    fun canRequest(s: FocusSession, end: Boolean, retry: Boolean) =
        boundary(s, end) && (state(s, end) == "pending" || retry && state(s, end) == "failed")
}
