package com.ixlavio.cleos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Keeps a voice call (private or group) running with the microphone while the app is in the background. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = requireNotNull(getSystemService(NotificationManager::class.java))
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "通话中", NotificationManager.IMPORTANCE_LOW))
        val name = (application as CleosApp).container.calls.state.value?.name
        val open = PendingIntent.getActivity(
            this, ID,
            requireNotNull(packageManager.getLaunchIntentForPackage(packageName)).putExtra("open_call", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (name.isNullOrBlank()) "语音通话中" else "正在和${name}通话")
            .setContentText("点此回到通话")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "call_ongoing"
        private const val ID = 7300

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
        }

        /** Shows what the call is now (the service re-reads the state). */
        fun refresh(context: Context) = start(context)

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
