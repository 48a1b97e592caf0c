/*
 * Manages focus and rest timer sessions stored in Room, and runs the public session-changing
 * methods under one Mutex so starting, reconciling, user actions and clearing never interleave.
 * Each of start, reconcile and action first calls reconcileLocked inside a transaction. That
 * passes the active session, elapsedRealtime, the boot count and wall time to
 * FocusTimer.reconcile, and saves the result only when it differs. After the commit, alerts are
 * refreshed from the active session, and a session that reconcile moved to completed raises a
 * completion alert.
 */
package com.ixlavio.cleos.focus

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FocusRepository(private val context: Context, private val db: AppDatabase) {
    private val lock = Mutex()
    private val alerts = FocusAlerts(context)
    val active: Flow<FocusSession?> = db.focus().observeActive()
    val recent: Flow<List<FocusSession>> = db.focus().observeRecent()
    private val prefs = context.getSharedPreferences("focus_defaults", Context.MODE_PRIVATE)
    /**
     * Reads the device boot count, or -1 when the setting is missing; start stores it with each
     * session and reconcile passes it on with elapsedRealtime.
     */
    private fun boot() = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
    /**
     * Stored defaults are clamped to the same ranges start accepts, so a saved 240 reads as 180
     * and a saved 0 reads as 1.
     */
    val focusMinutes: Int get() = prefs.getInt("focus", 25).coerceIn(1, 180)
    val restMinutes: Int get() = prefs.getInt("rest", 5).coerceIn(1, 60)

    /** 在一个事务里先回收陈旧会话；已有进行中的会话就直接返回它，否则新建一个会话。
     *  带 TA 时会话的状态字段初始为 pending，不带时为 off。 */
    suspend fun start(
        title: String,
        taskId: Long?,
        minutes: Int,
        rest: Int,
        phase: String = "focus",
        companionId: Long? = null,
    ): FocusSession = lock.withLock {
        // A rest phase allows 1–60 minutes and a focus phase 1–180; any other phase string fails
        // with IllegalArgumentException before the transaction opens.
        require(minutes in 1..(if (phase == "rest") 60 else 180) &&
            rest in 1..60 && (phase == "focus" || phase == "rest"))
        val session = db.withTransaction {
            reconcileLocked()
            // An active session that already exists is returned as is and the new arguments are
            // ignored, but the preference save and alert update below still run.
            db.focus().active()?.let { return@withTransaction it }
            // 只有专注相位才绑定 TA。
            val companion = if (companionId != null && phase == "focus") db.companions().get(companionId) else null
            // 传了 companionId 却没能绑定到 TA 时直接拒绝，不静默降级为自由专注；
            // companionId 为 null 才是合法的「自由专注」。
            if (companionId != null && phase == "focus" && companion == null) throw IllegalArgumentException("这位 TA 已不存在，请重新选择")
            val session = FocusSession(
                UUID.randomUUID().toString(),
                taskId,
                title.trim().take(160).ifEmpty { "自由专注" },
                phase,
                plannedMs = minutes * 60_000L,
                remainingMs = minutes * 60_000L,
                segmentElapsed = SystemClock.elapsedRealtime(),
                boot = boot(),
                startedAt = System.currentTimeMillis(),
                restMinutes = rest,
                companionId = companion?.id,
                companionName = companion?.name?.take(80) ?: "",
                // 绑定了 TA 才设为 pending，否则为 off。
                startReplyStatus = if (companion != null) "pending" else "off",
                endReplyStatus = if (companion != null) "pending" else "off",
            )
            db.focus().save(session)
            session
        }
        // 只在专注相位保存偏好:休息启动时传入的时长不该覆盖用户设的「专注时长」。
        if (phase == "focus") prefs.edit().putInt("focus", minutes).putInt("rest", rest).apply()
        alerts.update(session)
        session
    }

    /** 调用方须已持有锁:状态有变化时保存并返回新状态，否则返回 null。 */
    internal suspend fun reconcileLocked(): FocusSession? {
        val s = db.focus().active() ?: return null
        val r = FocusTimer.reconcile(s, SystemClock.elapsedRealtime(), boot(), System.currentTimeMillis())
        // Returning null for no change lets callers alert only on a real transition.
        if (r == s) return null
        db.focus().save(r)
        return r
    }

    suspend fun reconcile() = lock.withLock {
        val completed = db.withTransaction { reconcileLocked() }
        // Alerts are refreshed even when nothing changed, using the active session read after the
        // commit.
        alerts.update(db.focus().active())
        if (completed?.status == "completed") alerts.completed(completed)
    }

    suspend fun action(id: String, action: String) = lock.withLock {
        var completed: FocusSession? = null
        db.withTransaction {
            // Reconciling first means the action applies to up-to-date state; only a completion
            // reported by this reconcile is alerted, not one caused by "finish".
            completed = reconcileLocked()
            val s = db.focus().get(id) ?: return@withTransaction
            // An unknown id, an inactive session or an unknown action string leaves the database
            // untouched.
            if (!s.active) return@withTransaction
            val now = SystemClock.elapsedRealtime()
            val next = when (action) {
                "resume" -> FocusTimer.resume(s, now)
                "pause" -> FocusTimer.pause(s, now)
                "finish" -> FocusTimer.finish(s, now, System.currentTimeMillis())
                else -> s
            }
            if (next != s) db.focus().save(next)
        }
        alerts.update(db.focus().active())
        completed?.let { if (it.status == "completed") alerts.completed(it) }
    }

    /**
     * Does not take the lock; a task that is already done keeps its original doneAt.
     */
    suspend fun completeTask(id: Long) = db.withTransaction {
        val t = db.todos().get(id) ?: return@withTransaction
        if (!t.done) db.todos().upsert(t.copy(done = true, doneAt = System.currentTimeMillis()))
    }
    /**
     * Holds the lock so clearing cannot interleave with a start or a reconcile.
     */
    suspend fun clearHistory(): Unit = lock.withLock { db.focus().clearHistory() }
}
