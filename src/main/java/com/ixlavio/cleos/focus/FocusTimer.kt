/*
 * Computes focus time from a stored remaining amount plus a monotonic clock base (segmentElapsed),
 * so a session holds no ticking state. Pause freezes the remaining time, resume moves the base to
 * now, and reconcile closes sessions that ran out or whose boot differs. restored validates a
 * session and makes it inert; forBackup combines all of these.
 */
package com.ixlavio.cleos.focus

/** 基于“剩余时间 + 单调时钟基准”计算专注计时。 */
object FocusTimer {
    /**
     * Running time is counted down from the base, e.g. remainingMs 600_000, segmentElapsed
     * 1_000_000, elapsed 1_240_000 gives 360_000. A clock reading before the base counts as zero,
     * and the result stays within 0..plannedMs.
     */
    fun remaining(s: FocusSession, elapsed: Long): Long {
        val live = if (s.status == "running") {
            (s.remainingMs - (elapsed - s.segmentElapsed).coerceAtLeast(0)).coerceAtLeast(0)
        } else s.remainingMs
        return live.coerceIn(0, s.plannedMs)
    }

    fun reconcile(s: FocusSession, elapsed: Long, boot: Int, wall: Long): FocusSession =
        when {
            !s.active -> s
            // An elapsed base taken under a different boot value cannot be compared, so the
            // session is interrupted rather than finished.
            s.boot != boot -> s.copy(status = "interrupted", endedAt = wall)
            s.status == "running" && remaining(s, elapsed) == 0L ->
                s.copy(
                    status = "completed",
                    remainingMs = 0L,
                    endedAt = wall - (elapsed - s.segmentElapsed - s.remainingMs).coerceAtLeast(0),
                )
            else -> s
        }

    fun pause(s: FocusSession, elapsed: Long) =
        if (s.status == "running") s.copy(status = "paused", remainingMs = remaining(s, elapsed)) else s

    /**
     * Only the base moves; the remaining time stored by pause is kept.
     */
    fun resume(s: FocusSession, elapsed: Long) =
        if (s.status == "paused") s.copy(status = "running", segmentElapsed = elapsed) else s

    fun finish(s: FocusSession, elapsed: Long, wall: Long) =
        if (s.active) s.copy(status = "ended", remainingMs = remaining(s, elapsed), endedAt = wall) else s

    fun spent(s: FocusSession) = (s.plannedMs - s.remainingMs).coerceIn(0, s.plannedMs)

    fun restored(s: FocusSession): FocusSession {
        // Each failed check throws IllegalArgumentException, rejecting the whole session.
        require(s.id.isNotBlank() && s.id.length <= 100)
        require(s.phase in setOf("focus", "rest"))
        require(
            s.status in setOf("running", "paused", "completed", "ended", "interrupted"),
        )
        require(s.plannedMs in 1L..10_800_000L)
        require(s.remainingMs in 0..s.plannedMs)
        require(s.restMinutes in 1..60)
        require(s.title.length <= 160)
        require(s.companionId == null || s.companionId > 0)
        require(s.companionName.length <= 80)
        listOf(s.startReplyStatus to s.startReply, s.endReplyStatus to s.endReply).forEach { (state, text) ->
            require(state in FocusCompanionRules.STATES)
            require(text == null || text.isNotBlank() && text.length <= 400)
            // Text is present exactly when the status is ready.
            require((state == "ready") == (text != null))
        }
        if (s.companionId == null) {
            require(s.startReplyStatus == "off" && s.endReplyStatus == "off")
        }
        fun savedState(state: String) =
            if (state in setOf("pending", "running", "failed")) "skipped" else state
        // Active sessions become interrupted, and pending, running or failed replies become
        // skipped, so nothing resumes after a restore.
        return s.copy(
            status = if (s.active) "interrupted" else s.status,
            startReplyStatus = savedState(s.startReplyStatus),
            endReplyStatus = savedState(s.endReplyStatus),
        )
    }

    /** 备份前先对齐状态并暂停运行中的专注，再按恢复规则整理。 */
    fun forBackup(s: FocusSession, elapsed: Long, boot: Int, wall: Long): FocusSession {
        val current = reconcile(s, elapsed, boot, wall)
        val paused = if (current.status == "running") pause(current, elapsed) else current
        val value = restored(paused)
        // A session still active before restoring gets endedAt set to the backup's wall time,
        // matching its new interrupted status.
        return if (paused.active) value.copy(endedAt = wall) else value
    }
}
