package com.ixlavio.cleos

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixlavio.cleos.ai.IncomingAlertRules
import com.ixlavio.cleos.ai.IncomingCallOffer
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity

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

    /** Messages [ta] sent on its own in [conversationId]; one notification per conversation. */
    fun messages(ta: CompanionEntity, conversationId: Long, messages: List<MessageEntity>) {
        val text = messages.joinToString("\n") { it.content }.ifBlank { return }
        post(
            conversationId.hashCode(),
            NotificationCompat.Builder(context, MESSAGES)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ta.name.ifBlank { "TA" })
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open(conversationId.hashCode()) { putExtra("conversation", conversationId) }),
        )
    }

    /** A letter from [ta] has arrived. */
    fun letter(ta: CompanionEntity, letter: LetterEntity) {
        post(
            LETTER_BASE + letter.id.hashCode(),
            NotificationCompat.Builder(context, LETTERS)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("${ta.name.ifBlank { "TA" }} 寄来一封信")
                .setContentText(letter.title.ifBlank { letter.content.take(40) })
                .setAutoCancel(true)
                .setContentIntent(open(LETTER_BASE + letter.id.hashCode()) { putExtra("letter", letter.id) }),
        )
    }

    /** A ringing call; [persistent] keeps it up as a full-screen call alert until it is answered or ends. */
    fun incoming(offer: IncomingCallOffer, persistent: Boolean) {
        val id = offer.invitation.id
        post(
            INCOMING,
            NotificationCompat.Builder(context, CALLS)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(IncomingAlertRules.title(offer.ta.name))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(persistent)
                .setTimeoutAfter((offer.invitation.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
                .setContentIntent(open(INCOMING) { putExtra("incoming_invitation", id) })
                .setFullScreenIntent(open(INCOMING) { putExtra("incoming_invitation", id) }, persistent)
                .addAction(0, "接听", open(INCOMING + 1) {
                    putExtra("incoming_invitation", id)
                    putExtra("answer_incoming", true)
                }),
        )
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
