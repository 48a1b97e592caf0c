/*
 * Shows which ringtone the "incoming_calls" notification channel uses, read-only, and opens the
 * system settings for that channel on tap. On every resume, a coroutine reads the channel on the
 * IO dispatcher and writes a label into the title state, which the subtitle displays. Reading
 * again on resume picks up changes made in system settings. If launching the settings screen
 * throws, the problem state holds a hint text shown in the error color below the explanation.
 */
package com.ixlavio.cleos.ui.settings

import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.ixlavio.cleos.glass.LocalGlassPalette

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 来电铃声：只读显示系统来电通知渠道的铃声，并可跳转到系统通知渠道设置。 */
@Composable
fun IncomingRingtoneSetting() {
    val context = LocalContext.current
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    // Holds a default label until the first resume read finishes.
    var title by remember { mutableStateOf("跟随系统来电通知") }
    // Null means no error text is shown; only the button's failure branch sets it.
    var problem by remember { mutableStateOf<String?>(null) }

    // Runs on each ON_RESUME, so returning from the system channel screen refreshes the label.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch {
            // The channel lookup and the ringtone title lookup both run off the main thread; any
            // exception falls back to the generic label through getOrElse.
            title = withContext(Dispatchers.IO) {
                runCatching {
                    val nm = context.getSystemService(NotificationManager::class.java)
                    val channel = nm?.getNotificationChannel("incoming_calls")
                    // The order matters: a missing channel is checked first, then a blocked
                    // channel, then whether it plays a sound at default importance or above.
                    when {
                        channel == null -> "跟随手机铃声"
                        channel.importance == NotificationManager.IMPORTANCE_NONE -> "来电通知已关闭"
                        // A channel with a sound but lower importance falls to else, so
                        // IMPORTANCE_LOW with a sound URI is still shown with the silent label.
                        channel.sound != null &&
                            channel.importance >= NotificationManager.IMPORTANCE_DEFAULT ->
                            RingtoneManager.getRingtone(context, channel.sound)
                                ?.getTitle(context) ?: "系统设置中的铃声"
                        else -> "静音"
                    }
                }.getOrElse { "系统设置中的铃声" }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("来电铃声", fontSize = 14.sp, color = palette.content)
                Text(
                    title,
                    fontSize = 12.sp,
                    color = palette.contentSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Clears any earlier error before retrying, so a successful launch leaves no stale
            // message.
            TextButton(onClick = {
                problem = null
                runCatching {
                    // startActivity can throw ActivityNotFoundException when no activity handles
                    // the intent; that failure sets the manual-path hint instead of crashing.
                    context.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "incoming_calls")
                    )
                }.onFailure {
                    problem = "请到手机设置 → 应用 → Astra → 通知 → TA 主动来电中设置"
                }
            }) { Text("来自系统设置") }
        }
        Text(
            "在系统的来电通知设置中选择铃声、静音或振动，所有 TA 共用；前台和后台沿用同一设置，并受手机静音与勿扰设置控制。",
            fontSize = 12.sp,
            color = palette.contentSecondary,
            lineHeight = 18.sp
        )
        // Rendered only while problem is non-null.
        problem?.let {
            Text(
                it,
                fontSize = 12.sp,
                color = palette.error,
                lineHeight = 18.sp
            )
        }
    }
}
