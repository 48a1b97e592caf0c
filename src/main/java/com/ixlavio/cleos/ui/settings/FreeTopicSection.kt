/*
 * Builds the settings screen's sections for free solitude time, automatic letters and incoming
 * calls. Most values are read from and written through the SettingsViewModel, while letter
 * frequency and persistent call alerts come from the app container's settings flow and are written
 * on the container's appScope. Controls appear only when their parent switch is on, and the
 * incoming-call section exists only while free topic is enabled. The full-screen intent permission
 * is held as local state and checked again on every resume, so the authorisation prompt disappears
 * after the user grants it in system settings.
 */
package com.ixlavio.cleos.ui.settings

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.FreeTopicRules
import com.ixlavio.cleos.ai.IncomingCallRules
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.launch

/**
 * Renders three sections in order: solitude, letters, then calls. All state comes from vm or the
 * container, so this function keeps only the full-screen permission flag between recompositions.
 */
@Composable
fun FreeTopicSection(vm: SettingsViewModel) {
    val context = LocalContext.current
    val container = appContainer()
    // Until the settings flow emits, a default AppSettings() is used, so the letter and alert
    // controls first draw with its defaults. Collection pauses while the lifecycle is below
    // STARTED.
    val appSettings by container.settings.settings.collectAsStateWithLifecycle(AppSettings())
    // Below Android 14 this counts as allowed without asking NotificationManager. The ||
    // short-circuits, so canUseFullScreenIntent is only called on API 34 and above. A null service
    // reads as not allowed.
    var fullScreenAllowed by remember {
        mutableStateOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true)
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        fullScreenAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
    }
    val secondaryColor = LocalGlassPalette.current.contentSecondary
    Section("独处与主动找你") {
        ExplainedSwitch(
            "独处与主动找你",
            "给 TA 留出自由独处和主动开口的时间",
            "默认关闭。开启后，TA 会在独处时间按自己的节奏思考、查资料、写私密念头，也可能在真正想聊天时主动开口，或者选择安静待着。与原来的提醒和「还有句话」分别设置。",
            vm.freeTopicEnabled,
            vm::setFreeTopic,
        )
        if (vm.freeTopicEnabled) {
            val palette = LocalGlassPalette.current
            val rainbowTransition = rememberInfiniteTransition(label = "freewillRainbow")
            // Runs linearly from 0 to 360 degrees every 4200 ms and then restarts. Because 0 and
            // 360 give the same axis, the jump back is not visible.
            val rainbowAngle by rainbowTransition.animateFloat(
                0f,
                360f,
                infiniteRepeatable(tween(4200, easing = LinearEasing)),
                label = "freewillRainbowAngle",
            )
            // Rotate the gradient axis around a fixed centre so the border shimmers.
            val rad = Math.toRadians(rainbowAngle.toDouble())
            // (dx, dy) is a vector of length 140 along the current angle.
            val dx = (Math.cos(rad) * 140.0).toFloat()
            val dy = (Math.sin(rad) * 140.0).toFloat()
            // Start and end mirror each other around (140, 60). At 0° the axis runs from (0, 60)
            // to (280, 60). At 90° it runs from (140, -80) to (140, 200). The first and last
            // colours are equal, so both ends of the band match.
            val iridescence = Brush.linearGradient(
                listOf(
                    Color(0xFFFFB5D8),
                    Color(0xFFCBB8FF),
                    Color(0xFFA6E3FF),
                    Color(0xFFB5F5DC),
                    Color(0xFFFFE5A3),
                    Color(0xFFFFB5D8),
                ),
                start = Offset(140f - dx, 60f - dy),
                end = Offset(dx + 140f, dy + 60f),
            )
            Text("独处与醒来的节奏", color = palette.content, fontSize = 14.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Levels flagged unlimited get the custom pill with the iridescent border. All
                // other levels use the plain Chip. Both kinds select by calling
                // chooseFreeTopicLevel with the level id.
                FreeTopicRules.LEVELS.forEach { level ->
                    if (level.unlimited) {
                        // Selection is an id match against vm.freeTopicLevel.
                        val selected = vm.freeTopicLevel == level.id
                        Box(
                            Modifier
                                .then(
                                    if (selected && !palette.dark) Modifier.shadow(
                                        5.dp,
                                        CircleShape,
                                        false,
                                        Color(0xFFB9A6FF).copy(alpha = 0.28f),
                                        Color(0xFFFFB5D8).copy(alpha = 0.28f),
                                    ) else Modifier
                                )
                                .clip(CircleShape)
                                .background(when {
                                    // Order matters here: selected-and-dark must be tested before
                                    // plain selected, or dark mode would get the near-opaque light
                                    // fill.
                                    selected && palette.dark -> Color.White.copy(alpha = 0.22f)
                                    selected -> Color.White.copy(alpha = 0.94f)
                                    palette.dark -> Color.White.copy(alpha = 0.08f)
                                    else -> palette.content.copy(alpha = 0.05f)
                                }, CircleShape)
                                .border(
                                    if (selected) 1.8.dp else 1.25.dp,
                                    iridescence,
                                    CircleShape,
                                )
                                .clickable(role = Role.Button) { vm.chooseFreeTopicLevel(level.id) }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        ) {
                            Text(
                                level.label,
                                color = if (selected) palette.content else palette.content.copy(alpha = 0.85f),
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            )
                        }
                    } else {
                        Chip(
                            label = level.label,
                            selected = vm.freeTopicLevel == level.id,
                            onClick = { vm.chooseFreeTopicLevel(level.id) },
                        )
                    }
                }
            }
            // The hint text below is based on the level resolved from vm.freeTopicLevel by
            // FreeTopicRules.level, not on the chip list.
            val selectedLevel = FreeTopicRules.level(vm.freeTopicLevel)
            if (selectedLevel.unlimited) {
                GlassSurface(
                    Modifier
                        .fillMaxWidth()
                        .border(
                            1.4.dp,
                            iridescence,
                            RoundedCornerShape(16.dp),
                        ),
                    shape = GlassShape.Rounded(16.dp),
                    contentPadding = PaddingValues(horizontal = 13.dp, vertical = 10.dp),
                ) {
                    Text(
                        "没有每日次数限制与负担。TA 可以在独处时间自由逛网页、写自我认知与私密念头，只在真正想说话时主动找你；仍会避开免打扰时段，仅按实际唤醒产生少量模型调用。",
                        color = palette.content,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.5.sp,
                    )
                }
            } else {
                // Fills in the wake-up range and dailyMax from the selected level, so the text
                // changes whenever the level changes.
                Text(
                    "TA 可在 ${FreeTopicRules.intervalText(selectedLevel)}范围内决定下次何时醒来看看；没有安排时按这个范围自动等待。这是自主独处或联系你的机会，不保证每次发消息；开启主动来电后，也可能选择来电。每天最多 ${selectedLevel.dailyMax} 次机会，每次会请求模型，用工具时可能请求多轮；选择安静也会消耗 token。",
                    color = secondaryColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            ExplainedSwitch(
                "免打扰时段",
                "这段时间保持安静，不主动联系你",
                "只影响独处后主动联系你，原来约好的提醒和「还有句话」仍按各自设置。起止时间相同表示全天免打扰。",
                vm.freeTopicQuietOn,
                vm::setFreeTopicQuiet,
            )
            // Start and end times are only shown while the quiet-hours switch is on. The stored
            // minutes are kept when it is off.
            if (vm.freeTopicQuietOn) {
                Row(verticalAlignment = Alignment.Top) {
                    // Draws the start button, then the end button. isStart tells setFreeTopicTime
                    // which bound to write.
                    listOf(true, false).forEach { isStart ->
                        val mins = if (isStart) vm.freeTopicQuietStart else vm.freeTopicQuietEnd
                        // Times are stored as minutes since midnight. For 1350 the picker opens at
                        // 1350/60 = 22 and 1350%60 = 30, and picking 7:05 stores 7*60+5 = 425. The
                        // final true sets the picker to 24-hour mode.
                        TextButton({
                            TimePickerDialog(
                                context,
                                { _, h, min -> vm.setFreeTopicTime(isStart, h * 60 + min) },
                                mins / 60,
                                mins % 60,
                                true,
                            ).show()
                        }) {
                            Text((if (isStart) "开始 " else "结束 ") + FreeTopicRules.time(mins))
                        }
                    }
                }
            }
            // The footer depends on the same selectedLevel. The unlimited text repeats the
            // interval but leaves out the daily count.
            Text(
                if (selectedLevel.unlimited) {
                    "首次聊天后生效。开启「随心所欲」后每 ${FreeTopicRules.intervalText(selectedLevel)} 即可迎来一次自主醒来独处或联系你的机会（只需 2 分钟闲置，不受每日次数与未回复上限拦截），仍会避开免打扰时段。"
                } else {
                    "首次聊天后生效。开始输入会取消旧安排，聊完重新安排；开启和改档后会重新等待下一次机会。"
                },
                color = secondaryColor,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
    Section("TA 的来信") {
        // The switch reads as on whenever letterEveryDays is above zero. Toggling calls
        // updateAutoLetter without a day count and launches it on the container's appScope, not on
        // a scope tied to this composition.
        ExplainedSwitch("TA 主动写信", "隔几天给你写一封信（所有 TA 共用）", null, appSettings.letterEveryDays > 0) { on ->
            container.appScope.launch { updateAutoLetter(container, on) }
        }
        if (appSettings.letterEveryDays > 0) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only 1, 3, 7 and 14 are offered. A stored value outside this list is still positive,
            // so the row shows with no chip selected.
            listOf(1, 3, 7, 14).forEach { days ->
                Chip("每 $days 天", appSettings.letterEveryDays == days) { container.appScope.launch { updateAutoLetter(container, true, days) } }
            }
        }
    }
    // Incoming calls depend on the free topic feature. Turning it off hides the whole section but
    // does not change vm.incomingCallsEnabled.
    if (vm.freeTopicEnabled) Section("主动来电") {
        ExplainedSwitch(
            "TA 主动来电",
            "TA 也可以选择打电话给你",
            "默认关闭。开启后，TA 可在醒来的机会里邀请语音通话，也能在单聊中应你的邀请打来；你接听后才开麦，无需重启 App。沿用上面「独处与主动找你」的免打扰；每位 TA 可单独设置下方的来电间隔和次数，未接或拒绝也遵守间隔、计入次数，不会连续重拨。请先配好转写、通话模型和 TA 的声音。",
            vm.incomingCallsEnabled,
            vm::setIncomingCalls,
        )
        if (vm.incomingCallsEnabled) {
            // This flag lives in the shared app settings, not per companion, and is written
            // through the container's settings on appScope.
            ExplainedSwitch(
                "持续横幅与锁屏来电页",
                "来电提醒多停留一会儿（所有 TA 共用）",
                null,
                appSettings.persistentIncomingAlerts,
                { enabled -> container.appScope.launch { container.settings.setPersistentIncomingAlerts(enabled) } },
            )
            Text(
                "开启后，使用手机时请求持续来电横幅，锁屏时可显示来电页；接听后才打开话筒。需要手机允许通知及横幅，实际停留由系统决定。来电最多等候 60 秒。",
                color = secondaryColor,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            IncomingRingtoneSetting()
            // The authorisation button appears only when all three hold: persistent alerts are on,
            // the device is on API 34 or above, and the resume-checked permission is missing.
            if (appSettings.persistentIncomingAlerts && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !fullScreenAllowed) {
                TextButton({
                    // If no activity handles the action, runCatching swallows the failure and the
                    // tap does nothing. The package: URI points the screen at this app.
                    runCatching {
                        context.startActivity(
                            Intent(
                                "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                }) { Text("打开全屏提醒授权") }
                Text("尚未允许锁屏全屏提醒，仍会尝试显示来电横幅；若停留仍太短，可在系统中允许。", color = secondaryColor, fontSize = 12.sp)
            }
            val p = LocalGlassPalette.current
            Text("来电频率", color = p.content, fontSize = 14.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mode is a plain string. A value other than "limited" or "anytime" selects
                // neither chip and falls into the else branch, so the interval and count controls
                // are shown.
                Chip("按间隔", vm.incomingCallMode == "limited") { vm.chooseIncomingCallMode("limited") }
                Chip("随时", vm.incomingCallMode == "anytime") { vm.chooseIncomingCallMode("anytime") }
            }
            if (vm.incomingCallMode == "anytime") {
                Text(
                    "这位 TA 在聊天中或自主醒来的机会里，可以随时邀请来电，不设来电冷却或每日次数。仍遵守免打扰，有通话或等待接听的来电时不会再拨；接听后才开麦。不会因此增加后台唤醒或模型请求次数，TA 仍自行决定是否来电。",
                    color = secondaryColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            } else {
                // The current value and every option label are formatted by the same
                // IncomingCallRules.intervalText, so the button text matches the menu entry that
                // was picked.
                IncomingLimitChoice(
                    title = "两次来电至少间隔",
                    value = IncomingCallRules.intervalText(vm.incomingCallIntervalMinutes),
                    options = IncomingCallRules.INTERVALS,
                    label = { minutes -> IncomingCallRules.intervalText(minutes) },
                    onPick = vm::chooseIncomingCallIntervalMinutes,
                )
                // The options come from IncomingCallRules.DAILY_LIMITS, and the chosen count is
                // written through chooseIncomingCallDailyMax.
                IncomingLimitChoice(
                    title = "最近 24 小时最多来电",
                    value = "${vm.incomingCallDailyMax} 次",
                    options = IncomingCallRules.DAILY_LIMITS,
                    label = { "$it 次" },
                    onPick = vm::chooseIncomingCallDailyMax,
                )
                Text(
                    "只影响这位 TA 的主动来电，不限制接通后的通话时长。最短间隔 30 分钟；未接或拒绝也计入次数，关闭再开启不会清除记录。切换到随时后，原来的间隔和次数仍为你保留。",
                    color = secondaryColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Shows a title with a dropdown button. The caller supplies the shown value, the options, how each
 * option is labelled and the pick callback, so the same widget serves both minutes and counts.
 */
@Composable
private fun IncomingLimitChoice(
    title: String,
    value: String,
    options: List<Int>,
    label: (Int) -> String,
    onPick: (Int) -> Unit,
) {
    // Each instance keeps its own open state, so the interval and count menus open on their own.
    var expanded by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = LocalGlassPalette.current.content, fontSize = 14.sp)
        Box {
            TextButton({ expanded = true }) { Text("$value ▾") }
            // Dismissing the menu, for example by tapping outside, only closes it and does not
            // call onPick.
            DropdownMenu(expanded, { expanded = false }) {
                // Every option is shown, the current one included. Picking the current value calls
                // onPick again with the same number.
                options.forEach {
                    DropdownMenuItem(
                        text = { Text(label(it)) },
                        onClick = { expanded = false; onPick(it) }
                    )
                }
            }
        }
    }
}
