/*
 * Keeps the system's view of a focus timer in step with a session. Each update call recreates the
 * channels and drops any pending deadline alarm. It then clears the ongoing notification for a
 * null session, or reposts it and re-arms the alarm while running. completed posts the separate
 * high-importance end reminder. Every PendingIntent is rebuilt from the same action, data and
 * request code, so a later cancel or notify matches the earlier one.
 */
package com.ixlavio.cleos.focus

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixlavio.cleos.MainActivity
import com.ixlavio.cleos.R

/** 专注计时使用的两个通知频道与到时闹钟。 */
class FocusAlerts(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Below API 31 exact alarms need no special access, so this is true there; from 31 on it
     * follows the user's exact alarm grant.
     */
    fun exactAllowed(): Boolean = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()

    /**
     * Checks the end channel, not the ongoing one; before channels() has created it the lookup
     * returns null, which counts as allowed.
     */
    fun notificationsAllowed(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        manager.getNotificationChannel(DONE)?.importance != NotificationManager.IMPORTANCE_NONE

    private fun open(): PendingIntent =
        PendingIntent.getActivity(
            context, TIMER_ID,
            Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Identical action and request code on every call, so cancel(alarm()) in update finds and
     * removes the alarm set by an earlier call.
     */
    private fun alarm(): PendingIntent =
        PendingIntent.getBroadcast(
            context, TIMER_ID,
            Intent(context, FocusReceiver::class.java).setAction("focus.deadline"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The request code is always 0, so the per-session data URI and the action name keep pause and
     * resume intents for different sessions from overwriting each other.
     */
    private fun action(s: FocusSession, name: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, FocusReceiver::class.java).setAction(name)
                .setData(Uri.parse("cleos://focus/${s.id}/$name"))
                .putExtra("id", s.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Runs before every post; recreating an existing channel only refreshes its texts and keeps
     * the user's importance choice.
     */
    private fun channels() {
        manager.createNotificationChannel(
            NotificationChannel(ONGOING, "专注计时", NotificationManager.IMPORTANCE_LOW).apply {
                description = "进行中的专注或休息，可暂停、继续或回到计时页"
                setShowBadge(false)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(DONE, "专注结束", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "专注或休息到时的提醒"
                enableVibration(true)
            },
        )
    }

    fun update(s: FocusSession?) {
        channels()
        // Cancelled before anything else, so a paused or cleared session leaves no deadline
        // behind.
        alarms.cancel(alarm())
        if (s == null) {
            manager.cancel(TIMER_ID)
            return
        }
        if (s.status == "running") {
            // left is measured on the monotonic clock and turned into wall time only for the alarm
            // clock entry; deadline is the same instant on the elapsed-realtime clock, e.g.
            // segmentElapsed 1_000_000 plus remainingMs 1_500_000 gives 2_500_000.
            val left = FocusTimer.remaining(s, SystemClock.elapsedRealtime())
            // 不因系统精确闹钟权限缺失而取消秒级计时，
            // 只让 deadline 从精确兜底降级为非精确唤醒。
            val deadline = s.segmentElapsed + s.remainingMs
            val exact = try {
                if (exactAllowed()) {
                    alarms.setAlarmClock(
                        AlarmManager.AlarmClockInfo(
                            System.currentTimeMillis() + left, open(),
                        ),
                        alarm(),
                    )
                } else {
                    alarms.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, alarm(),
                    )
                }
                true
            } catch (e: SecurityException) { false }
            // A SecurityException from the first attempt falls back to an inexact wake-up at the
            // same elapsed deadline, so losing exact access does not leave a running session
            // without an alarm.
            if (!exact) {
                alarms.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, alarm(),
                )
            }
        }
        // A paused session keeps the ongoing notification, with no chronometer and a resume action
        // in place of pause.
        val running = s.status == "running"
        val rest = if (s.phase == "rest") "休息" else "专注"
        val n = NotificationCompat.Builder(context, ONGOING)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (running) "$rest 中 · ${s.title}" else "$rest 已暂停")
            .setContentText(if (running) "可以切换应用，计时会继续" else "${s.title} · 点此回到专注")
            .setContentIntent(open())
            .setOngoing(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(0, if (running) "暂停" else "继续", action(s, if (running) "pause" else "resume"))
            .setWhen(System.currentTimeMillis() +
                FocusTimer.remaining(s, SystemClock.elapsedRealtime()))
            .setUsesChronometer(running).setChronometerCountDown(true)
        // A SecurityException while posting is swallowed, so a refused notification does not break
        // the timer update.
        try { manager.notify(TIMER_ID, n.build()) } catch (e: SecurityException) {}
    }

    fun completed(s: FocusSession) {
        channels()
        val rest = s.phase == "rest"
        // Posted under DONE_ID, so it does not replace the ongoing TIMER_ID notification, and it
        // is dismissed on tap.
        val n = NotificationCompat.Builder(context, DONE)
            .setSmallIcon(R.drawable.ic_notify)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(if (rest) "休息结束了" else "这段专注完成了")
            .setContentText(if (rest) "准备好后，再开始下一段" else "${s.title} · 可以休息一下")
            .setContentIntent(open()).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        try { manager.notify(DONE_ID, n.build()) } catch (e: SecurityException) {}
    }

    companion object {
        const val ONGOING = "focus_timer"
        const val DONE = "focus_complete"
        const val EXTRA_OPEN = "open_focus"
        const val TIMER_ID = 9184
        const val DONE_ID = 9185

        /**
         * Opens this package's exact alarm settings page, for use when exactAllowed() is false.
         */
        fun permissionIntent(context: Context) =
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
    }
}
