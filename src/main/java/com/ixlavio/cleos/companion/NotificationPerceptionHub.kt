/*
 * Filters incoming status-bar notifications and keeps the readable ones in a small bounded buffer,
 * oldest first, for later summaries. onPosted runs a chain of early returns: the config switches,
 * a blank package, this app's own package, ongoing notifications, the whitelist, empty content and
 * the sensitivity check. It then appends under a shared lock. recent and recentSummary read
 * snapshots under the same lock, newest first, and clear empties the buffer. appContext and
 * configProvider are set from outside. Without appContext, the own-package check is skipped and
 * the package name stands in for the app name.
 */
package com.ixlavio.cleos.companion

import android.content.Context
import android.service.notification.StatusBarNotification
import com.ixlavio.cleos.data.CompanionControlConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 通知查看：仅缓存用户手机上**白名单应用**的非敏感通知。
 */
object NotificationPerceptionHub {

    /**
     * Capacity of the buffer and the upper bound that recent applies to its limit.
     */
    private const val MAX_ITEMS = 15

    /** 用于解析应用显示名。 */
    @Volatile
    var appContext: Context? = null

    /**
     * Invoked on every onPosted call, so a config change applies to the next notification.
     */
    @Volatile
    var configProvider: () -> CompanionControlConfig = { CompanionControlConfig() }

    /**
     * Guards every read and write of buffer, because onPosted and the readers may run on different
     * threads.
     */
    private val lock = Any()
    private val buffer = ArrayDeque<PerceivedNotification>(MAX_ITEMS)

    fun onPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val cfg = configProvider.invoke()
        if (!cfg.masterEnabled || !cfg.notificationAwareEnabled) return

        val pkg = sbn.packageName?.trim().orEmpty()
        if (pkg.isEmpty()) return
        val ctx = appContext
        if (ctx != null && pkg == ctx.packageName) return
        // 忽略常驻/系统进度类
        if (sbn.isOngoing) return
        if (pkg !in cfg.notificationWhitelist) return

        val notification = sbn.notification ?: return
        val extras = notification.extras ?: return

        // The title is trimmed and capped at 60 chars; the text prefers the big text over the
        // plain text and is capped at 100.
        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
            ?.toString()?.trim().orEmpty().take(60)
        val text = (
            extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)
                ?: extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
            )?.toString()?.trim().orEmpty().take(100)

        if (title.isEmpty() && text.isEmpty()) return
        if (CompanionPrivacyGuard.isSensitiveNotification(pkg, title, text)) return

        val appName = if (ctx != null) AstraAccessibilityService.resolveAppLabel(ctx, pkg) else pkg
        // A postTime of zero or below falls back to the current clock.
        val postedAt = sbn.postTime.takeIf { it > 0L } ?: System.currentTimeMillis()

        synchronized(lock) {
            val last = buffer.lastOrNull()
            // Drops a repeat only if it matches the newest entry, so a duplicate with another
            // entry between them is kept. With the last entry at 1000 ms, an identical one at 9000
            // is dropped and one at 11000 is stored. Out-of-order times give a negative difference
            // and are also dropped.
            if (last != null && last.packageName == pkg &&
                last.title == title && last.text == text &&
                postedAt - last.postedAt < 10_000L
            ) {
                return
            }
            // Evicts the oldest entry when full, so the buffer never holds more than 15.
            if (buffer.size >= MAX_ITEMS) buffer.removeFirst()
            buffer.addLast(
                PerceivedNotification(
                    packageName = pkg,
                    appName = appName,
                    title = title,
                    text = text,
                    postedAt = postedAt,
                ),
            )
        }
    }

    fun recent(limit: Int = 10): List<PerceivedNotification> = synchronized(lock) {
        // The limit is clamped to 1..15, so 0 still yields one item. With 5 stored and a limit of
        // 3, the last three come back newest first.
        buffer.toList().takeLast(limit.coerceIn(1, MAX_ITEMS)).reversed()
    }

    fun recentSummary(limit: Int = 10): String {
        val items = recent(limit)
        if (items.isEmpty()) return "白名单应用近期暂无新的非敏感通知。"
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return items.joinToString("\n") { n ->
            val t = fmt.format(Date(n.postedAt))
            // Blank parts are dropped, so an entry with only a title renders as "[HH:mm · app]
            // title".
            val body = listOf(n.title, n.text).filter { it.isNotBlank() }.joinToString("：")
            "[$t · ${n.appName}] $body"
        }
    }

    fun clear() {
        synchronized(lock) { buffer.clear() }
    }
}
