package com.ixlavio.cleos

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts the app's notifications. A tap opens [MainActivity] with the extra it follows:
 * `conversation` for messages, `letter` for letters, `incoming_invitation` (with `answer_incoming`
 * on the answer button) for an incoming call.
 */
class Notifier(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    /** Whether notifications may be posted at all (the app-wide switch and, on 13+, the grant). */
    fun allowed(): Boolean = manager.areNotificationsEnabled()

    // Re-creating an existing channel keeps what the user set for it.
    private fun channels() {
        manager.createNotificationChannel(NotificationChannel(MESSAGES, "消息", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(CALLS, "来电", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(LETTERS, "来信", NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun open(code: Int, extras: Intent.() -> Unit): PendingIntent =
        PendingIntent.getActivity(
            context, code,
            // The launcher intent names MainActivity.
            requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)).apply(extras)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    @SuppressLint("MissingPermission")
    private fun post(id: Int, n: NotificationCompat.Builder) {
        if (!allowed()) return
        channels()
        manager.notify(id, n.build())
    }

    /** Takes the incoming-call notification down. */
    fun cancelIncoming() = manager.cancel(INCOMING)

    private companion object {
        const val MESSAGES = "messages"
        const val CALLS = "incoming_calls"
        const val LETTERS = "letters"
        const val INCOMING = 7100
        const val LETTER_BASE = 7200
    }
}
