/*
 * Shows a collapsible diagnostics panel for why a focus-end alert may not appear, and reads that
 * state only while the panel is expanded. It checks notification and exact-alarm permission, the
 * importance of the end-of-focus channel, background restriction, battery optimization, power
 * saver and Do Not Disturb. Each value sits in a remember keyed on a revision counter that rises
 * on every resume, so coming back from a settings screen reads the values again. All three
 * shortcut buttons launch through one helper, which sets a shared flag that shows a fallback hint
 * when a launch fails.
 */
package com.ixlavio.cleos.ui.focus

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixlavio.cleos.focus.FocusAlerts
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

@Composable
fun FocusReminderSettings() {
    val context = LocalContext.current
    val palette = LocalGlassPalette.current
    // rememberSaveable keeps the open or closed choice across configuration changes, while the
    // other state here uses plain remember and resets.
    val expanded = rememberSaveable { mutableStateOf(false) }
    // Bumped on every resume so the cached system states below are re-read.
    val revision = remember { mutableIntStateOf(0) }
    // Reflects only the most recent launch attempt, so a later successful launch clears it again.
    val launchProblem = remember { mutableStateOf(false) }
    // Registered before the early return so the counter keeps rising even while the panel is
    // collapsed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { revision.intValue += 1 }
    TextButton(
        onClick = { expanded.value = !expanded.value },
        content = { Text(if (expanded.value) "收起提醒设置" else "提醒没有出现？") },
    )
    // The remember calls below leave composition while collapsed, so expanding the panel again
    // always reads fresh system values.
    if (!expanded.value) return
    // The !! makes a missing system service throw here rather than produce a null.
    val manager = context.getSystemService(NotificationManager::class.java)!!
    val power = context.getSystemService(PowerManager::class.java)!!
    // A new FocusAlerts is built for each revision, and the two permission checks read from it.
    val alerts = remember(revision.intValue) { FocusAlerts(context) }
    val notifications = remember(revision.intValue) { alerts.notificationsAllowed() }
    val exact = remember(revision.intValue) { alerts.exactAllowed() }
    val battery = remember(revision.intValue) { power.isIgnoringBatteryOptimizations(context.packageName) }
    // True when background work has been restricted for this app.
    val background = remember(revision.intValue) { context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted }
    val saver = remember(revision.intValue) { power.isPowerSaveMode }
    // Any filter other than ALL or UNKNOWN, for example INTERRUPTION_FILTER_PRIORITY, is reported
    // as possibly suppressing alerts.
    val dndState = remember(revision.intValue) {
        when (manager.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> "未开启"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "系统未提供状态"
            else -> "可能抑制提醒"
        }
    }
    val channelState = remember(revision.intValue) {
        // A null importance means no channel with id FocusAlerts.DONE exists yet, and
        // IMPORTANCE_HIGH falls through to the last branch.
        when (manager.getNotificationChannel(FocusAlerts.DONE)?.importance) {
            null -> "尚未建立"
            NotificationManager.IMPORTANCE_NONE -> "已关闭"
            NotificationManager.IMPORTANCE_MIN,
            NotificationManager.IMPORTANCE_LOW -> "静默"
            NotificationManager.IMPORTANCE_DEFAULT -> "普通"
            else -> "高优先级"
        }
    }
    GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(24.dp), contentPadding = PaddingValues(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "到时提醒检查",
                color = palette.content,
                fontSize = 15.sp,
            )
            Text(
                text = "结束通知：${if (notifications) "已允许" else "未允许"} · 准时提醒：${if (exact) "已允许" else "未允许"}",
                color = palette.contentSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = "结束通知频道：$channelState",
                color = palette.contentSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = "后台受限：${if (background) "是" else "否"} · 电池优化：${if (battery) "已豁免" else "未豁免"}",
                color = palette.contentSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = "省电模式：${if (saver) "已开启" else "未开启"} · 勿扰：$dndState",
                color = palette.contentSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = "计时通知平时保持安静；到时提醒由系统通知设置控制。允许通知不一定会弹横幅，还可以检查锁屏、横幅和电池管理。",
                color = palette.contentSecondary,
                fontSize = 12.sp,
            )
            // runCatching turns any exception from startActivity into a true flag instead of a
            // crash, and a successful launch stores false.
            fun open(intent: Intent) {
                launchProblem.value = runCatching { context.startActivity(intent) }.isFailure
            }
            // Opens the settings page for the single FocusAlerts.DONE channel of this package,
            // where banner and sound are set.
            TextButton(
                onClick = {
                    open(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, FocusAlerts.DONE),
                    )
                },
                content = { Text("允许横幅或声音") },
            )
            TextButton(
                onClick = { open(FocusAlerts.permissionIntent(context)) },
                content = { Text("授予通知和准时权限") },
            )
            // Opens this app's system details page, built from a package: URI.
            TextButton(
                onClick = { open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) },
                content = { Text("电池与后台设置") },
            )
            // Appears only after a failed launch and stays until a later launch succeeds.
            if (launchProblem.value) {
                Text(
                    text = "系统没有打开这个设置页，可以在手机设置里查找 Astra。",
                    color = palette.contentSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
