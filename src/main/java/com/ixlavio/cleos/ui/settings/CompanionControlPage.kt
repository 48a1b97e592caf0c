/*
 * Builds the companion-control settings screen from the view model's settings flow, rendering its
 * companionControl section as six cards of switches, sliders and chips. Every control writes back
 * through vm.updateCompanionControl with a copied config, and the screen redraws from the newly
 * collected settings. System permission flags are kept in local state, read once when first
 * composed and read again on each resume, because those grants change in system screens outside
 * the app. A shared pickerFor/apps pair drives one multi-select dialog that edits either the
 * notification whitelist or the guarded-app list. PermissionRow draws the status rows, and
 * openSafe launches system screens while ignoring launch failures.
 */
package com.ixlavio.cleos.ui.settings

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.PhoneMusic
import com.ixlavio.cleos.companion.AstraAccessibilityService
import com.ixlavio.cleos.companion.InstalledAppInfo
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassSlider
import kotlin.math.roundToInt

/**
 * cfg is re-derived from the collected settings on every recomposition, so each switch's checked
 * state shows the saved value rather than a local copy. A toggle only changes after the view model
 * publishes the updated settings.
 */
@Composable
fun CompanionControlPage(vm: SettingsViewModel) {
    val ctx = LocalContext.current
    val palette = LocalGlassPalette.current
    val settings by vm.settings.collectAsStateWithLifecycle()
    val cfg = settings.companionControl

    // 运行时探测本机系统权限开关，供"去开启"标签显示，并在回前台时刷新
    var accessibilityOn by remember { mutableStateOf(AstraAccessibilityService.isEnabledInSettings(ctx)) }
    var overlayOn by remember { mutableStateOf(Settings.canDrawOverlays(ctx)) }
    var notifOn by remember { mutableStateOf(PhoneMusic.allowed(ctx)) }
    var writeSettingsOn by remember { mutableStateOf(Settings.System.canWrite(ctx)) }
    // getSystemService can return null, and comparing with == true turns that case into false
    // rather than failing.
    var dndOn by remember {
        mutableStateOf(ctx.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true)
    }
    var stepsOn by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Every permission on this page is granted or revoked in a system screen opened from a row
    // below. Re-reading all six flags on ON_RESUME updates the row labels as soon as the user
    // comes back.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        accessibilityOn = AstraAccessibilityService.isEnabledInSettings(ctx)
        overlayOn = Settings.canDrawOverlays(ctx)
        notifOn = PhoneMusic.allowed(ctx)
        writeSettingsOn = Settings.System.canWrite(ctx)
        dndOn = ctx.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true
        stepsOn = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
    }

    // The callback stores the dialog result in stepsOn. Only a grant also switches
    // activityStepsEnabled on, which finishes the step-count switch tap that started the request.
    // A denial leaves the saved config as it was.
    val stepsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        stepsOn = granted
        if (granted) vm.updateCompanionControl { it.copy(activityStepsEnabled = true) }
    }

    // 跨 App 列表拾取器状态
    var pickerFor by remember { mutableStateOf<String?>(null) } // "notif" | "guarded"
    // This list is filled only when a picker is opened, so apps installed while the dialog is
    // showing do not appear until it is opened again.
    var apps by remember { mutableStateOf<List<InstalledAppInfo>>(emptyList()) }

    // The list is loaded before pickerFor is set, so the dialog has its rows on the first frame it
    // appears.
    fun pickApps(kind: String) {
        apps = vm.listUserApps()
        pickerFor = kind
    }

    // ═══════════════ 大段索引 ═══════════════
    // 1. 总开关与护栏          —— 设计说明 + 总开关 + 一键预览入口
    // 2. 系统权限状态          —— 各高自由度权限当前授权状态，点击直达系统设置
    // 3. 桌面置顶灵动岛与跨App —— 灵动岛 + 读UI文字 + 按需视觉截屏 + 消息气泡
    // 4. 强制爱查岗与强干预    —— 毛玻璃遮罩 + 踢回桌面 + 锁屏 + 暂停外放 + 冷却/时长
    // 5. 环境触发、通知与震动  —— 关灯摸黑/久刷事件 + 情绪触觉 + 步数 + 白名单通知
    // 6. 仪式感与系统控制      —— 换壁纸 + 压暗护眼&专注勿扰 + 应用拉起与自律拦截
    // ════════════════════════════════════

    ListCard(title = "总开关与护栏") {
        Text(
            "所有高自由度能力默认全关。侧载 APK 分发时如遇系统「受限设置」灰色禁点，" +
                "请先点下方「应用信息」右上角菜单 →「允许受限设置」，再回来开无障碍与通知使用权。",
            color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        ExplainedSwitch(
            title = "开启跨屏陪伴与高自由度权限",
            subtitle = if (cfg.masterEnabled) "已开启总开关 · 下方可细粒度控制每一项" else "默认关闭 · 仅限私聊与你允许的事件触发",
            detail = null,
            checked = cfg.masterEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(masterEnabled = v) } }
        // This line is shown only while the view model holds a non-null notice.
        vm.companionNotice?.let {
            Text(it, color = palette.accentContent, fontSize = 12.sp, lineHeight = 17.sp)
        }
        FlowRow(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Chip("应用信息（解受限设置）", selected = false) {
                // The package: URI points the details screen at this app's own entry, where
                // restricted settings can be allowed.
                openSafe(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                })
            }
            Chip("预览桌面置顶灵动岛", selected = false) { vm.previewDesktopIsland() }
            Chip("试看 5 秒毛玻璃遮罩", selected = false) { vm.previewLockOverlay() }
        }
    }

    ListCard(title = "系统权限状态（点击直达）") {
        // Each row opens the matching system screen, and its label is corrected by the ON_RESUME
        // re-check when the user returns.
        PermissionRow("无障碍服务（置顶灵动岛 + 读屏/截屏/返回）", accessibilityOn) {
            openSafe(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        RowDivider(0.dp)
        PermissionRow("悬浮窗权限（陪看轻聊框打字焦点 + 遮罩）", overlayOn) {
            openSafe(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
        }
        RowDivider(0.dp)
        PermissionRow("通知使用权（白名单通知 + 听歌）", notifOn) {
            // The screen from PhoneMusic.accessIntent is tried first. If startActivity throws, the
            // generic notification-listener settings screen opens instead, and any failure there
            // is discarded by openSafe.
            runCatching { ctx.startActivity(PhoneMusic.accessIntent(ctx)) }
                .onFailure { openSafe(ctx, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        }
        RowDivider(0.dp)
        PermissionRow("修改系统设置（护眼压暗亮度）", writeSettingsOn) {
            openSafe(ctx, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${ctx.packageName}")))
        }
        RowDivider(0.dp)
        PermissionRow("勿扰模式权限（专注期间防打扰）", dndOn) {
            openSafe(ctx, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }
        RowDivider(0.dp)
        PermissionRow("健身运动权限（今日步数感知）", stepsOn) {
            // Unlike the other rows, this one asks through the runtime permission dialog instead
            // of a settings screen. The answer comes back in the stepsLauncher callback.
            stepsLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }

    ListCard(title = "桌面置顶灵动岛与跨 App 陪看") {
        Text(
            "桌面灵动岛只在切出 Astra 后显示（网易云音乐、B 站、淘宝、游戏与桌面都可置顶覆盖，" +
                "且开启无障碍后会优先使用系统最高层级置顶）。",
            color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        ExplainedSwitch(
            title = "桌面置顶灵动岛 + 白色液态玻璃轻聊框",
            subtitle = "在桌面与网易云顶部显示炫彩呼吸灵动岛，点击平滑展开轻聊框，点框外自动收回",
            detail = "切出 Astra 后在屏幕顶部居中置顶显示，放歌时联动显示律动条；开启无障碍后优先级压过网易云流体云。",
            checked = cfg.coBrowseOverlayEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(coBrowseOverlayEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "读 UI 控件树陪看 / 查岗",
            subtitle = "零传图费用的极速界面文字提取，优先使用",
            detail = "读取当前前台非敏感 App 的页面标题与可见文字；银行、支付、密码框与通话页面硬编码自动闭眼跳过。",
            checked = cfg.screenTreeEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(screenTreeEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "按需视觉截屏（Android 11+）",
            subtitle = "遇到纯图、穿搭或游戏画面时调用；无视觉模型自动降级读文字",
            detail = "只在聊天框点选截屏或 AI 主动需要看画面时执行一次性内存截屏，绝不写入手机相册或本地硬盘。",
            checked = cfg.screenshotEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(screenshotEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "灵动岛消息气泡与桌面角落小便签",
            subtitle = "TA 在后台发话时从顶部灵动岛展开一句话，或在角落贴小纸条",
            detail = null,
            checked = cfg.overlayBubbleEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(overlayBubbleEnabled = v) } }
    }

    ListCard(title = "强制爱查岗与强干预护栏") {
        ExplainedSwitch(
            title = "全屏毛玻璃没收遮罩",
            subtitle = "用可互动的半透明毛玻璃遮住屏幕 + 倒计时（常驻长按 3 秒逃生）",
            detail = "展示 TA 刚刚的话与倒计时，也可直接在遮罩上商量几句；底部永久保留「长按 3 秒紧急退出」，来电自动立即撤罩。",
            checked = cfg.softLockOverlayEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(softLockOverlayEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "踢回桌面 / 返回上一页",
            subtitle = "通过无障碍执行 HOME 或 BACK（仍受冷静冷却时间约束）",
            detail = null,
            checked = cfg.navControlEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(navControlEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "真·息屏锁屏",
            subtitle = "直接锁屏（仅偏好强干预用户开启，受冷却保护）",
            detail = null,
            checked = cfg.hardLockScreenEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(hardLockScreenEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "没收遮罩时暂停外放音频",
            subtitle = "盖上遮罩瞬间借用音频焦点暂停视频/音乐外放，退出后释放",
            detail = null,
            checked = cfg.pauseAudioOnLock,
        ) { v -> vm.updateCompanionControl { it.copy(pauseAudioOnLock = v) } }
        RowDivider(0.dp)
        // remember is keyed on the saved minutes, so the local float resets whenever the stored
        // value changes. While dragging, only the local float moves, and the value is saved once
        // in onValueChangeFinished. With steps = 58 over 1..60 there are 60 stops one minute
        // apart, so the labels read 1, 2, … 60. roundToInt removes float drift before saving.
        var cooldownMin by remember(cfg.interventionCooldownMinutes) {
            mutableFloatStateOf(cfg.interventionCooldownMinutes.toFloat())
        }
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text("强干预冷却间隔：${cooldownMin.roundToInt()} 分钟", color = palette.content, fontSize = 14.sp)
            GlassSlider(
                value = cooldownMin,
                onValueChange = { cooldownMin = it },
                valueRange = 1f..60f,
                steps = 58,
                onValueChangeFinished = {
                    vm.updateCompanionControl { it.copy(interventionCooldownMinutes = cooldownMin.roundToInt()) }
                },
            )
        }
        // This slider uses the same drag-then-save pattern. With steps = 28 over 1..30 there are
        // 30 stops, each one whole minute apart.
        var maxLockMin by remember(cfg.maxLockMinutes) { mutableFloatStateOf(cfg.maxLockMinutes.toFloat()) }
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text("单次没收遮罩最长：${maxLockMin.roundToInt()} 分钟", color = palette.content, fontSize = 14.sp)
            GlassSlider(
                value = maxLockMin,
                onValueChange = { maxLockMin = it },
                valueRange = 1f..30f,
                steps = 28,
                onValueChangeFinished = {
                    vm.updateCompanionControl { it.copy(maxLockMinutes = maxLockMin.roundToInt()) }
                },
            )
        }
    }

    ListCard(title = "环境触发、通知与震动") {
        ExplainedSwitch(
            title = "关灯摸黑与久刷事件触发",
            subtitle = "深夜低于 5 lux 关灯玩手机，或连续刷同个 App 超阈值时唤醒 TA 决定",
            detail = "采用本地事件触发，绝不定时高频轮询耗电或烧 Token，同一唤醒自带 45 分钟防打扰间隔；TA 也可调用 stay_silent 保持安静。",
            checked = cfg.ambientCheckInEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(ambientCheckInEnabled = v) } }
        // The threshold slider is composed only while ambient check-ins are on. Turning the switch
        // off hides the slider but leaves bingeMinutesThreshold as it is in the config.
        if (cfg.ambientCheckInEnabled) {
            // steps = 21 over 10..120 gives 23 stops, spaced (120 − 10) / 22 = 5 minutes apart:
            // 10, 15, 20, … 120.
            var bingeMin by remember(cfg.bingeMinutesThreshold) { mutableFloatStateOf(cfg.bingeMinutesThreshold.toFloat()) }
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("连续久刷触发阈值：${bingeMin.roundToInt()} 分钟", color = palette.content, fontSize = 14.sp)
                GlassSlider(
                    value = bingeMin,
                    onValueChange = { bingeMin = it },
                    valueRange = 10f..120f,
                    steps = 21,
                    onValueChangeFinished = {
                        vm.updateCompanionControl { it.copy(bingeMinutesThreshold = bingeMin.roundToInt()) }
                    },
                )
            }
        }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "情绪触觉震动波形",
            subtitle = "眼睛亮起或查岗时传来轻拍、敲门或心跳震动",
            detail = null,
            checked = cfg.hapticFeedbackEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(hapticFeedbackEnabled = v) } }
        RowDivider(0.dp)
        // Turning the switch on without the permission only launches the request, and the setting
        // is saved later in the launcher callback if the user grants it. Turning it off, or
        // turning it on when permission is already held, saves the value directly.
        ExplainedSwitch(
            title = "今日步数感知",
            subtitle = "读取手机步数传感器估算今天有没有出门走动",
            detail = null,
            checked = cfg.activityStepsEnabled,
        ) { v ->
            if (v && !stepsOn) stepsLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            else vm.updateCompanionControl { it.copy(activityStepsEnabled = v) }
        }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "白名单通知感知",
            subtitle = "仅感知下方你勾选 App 的新通知（硬编码排除验证码/银行/支付）",
            detail = null,
            checked = cfg.notificationAwareEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(notificationAwareEnabled = v) } }
        // The chip is shown only while the feature is on, and its count comes from the saved
        // whitelist size.
        if (cfg.notificationAwareEnabled) {
            FlowRow(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chip("选择白名单 App（已选 ${cfg.notificationWhitelist.size} 个）", selected = false) {
                    pickApps("notif")
                }
            }
        }
    }

    ListCard(title = "仪式感与系统控制") {
        ExplainedSwitch(
            title = "允许 TA 更换锁屏 / 桌面壁纸",
            subtitle = "可生成带短句的深色壁纸或将画作设为锁屏，支持还原",
            detail = null,
            checked = cfg.wallpaperEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(wallpaperEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "深夜护眼压暗亮度与专注勿扰",
            subtitle = "查岗或专注时调暗亮度并开启勿扰，退出遮罩自动恢复",
            detail = null,
            checked = cfg.brightnessDndEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(brightnessDndEnabled = v) } }
        RowDivider(0.dp)
        ExplainedSwitch(
            title = "应用清单读取、拉起与自律拦截",
            subtitle = "允许 TA 帮你打开指定 App，或拦截你勾选的易沉迷应用",
            detail = null,
            checked = cfg.appLauncherEnabled,
        ) { v -> vm.updateCompanionControl { it.copy(appLauncherEnabled = v) } }
        FlowRow(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The guarded-app chip depends on appLauncherEnabled. Both restore chips are always
            // shown and call the view model directly.
            if (cfg.appLauncherEnabled) {
                Chip("自律契约拦截 App（已选 ${cfg.guardedApps.size} 个）", selected = false) { pickApps("guarded") }
            }
            Chip("恢复原壁纸", selected = false) { vm.restoreUserWallpaper() }
            Chip("恢复亮度与勿扰", selected = false) { vm.restoreUserEyeCare() }
        }
    }

    // ── 应用多选拾取对话框（白名单 / 自律拦截通用）──────────────
    pickerFor?.let { kind ->
        val isNotif = kind == "notif"
        // selected is read from cfg on every recomposition, so the checkmarks follow the saved
        // config after each tap.
        val selected = if (isNotif) cfg.notificationWhitelist else cfg.guardedApps
        // Dismissing the dialog and pressing 完成 both just clear pickerFor. Each tap has already
        // saved its change, so there is no separate commit step.
        GlassAlertDialog(
            onDismissRequest = { pickerFor = null },
            confirmButton = { TextButton(onClick = { pickerFor = null }) { Text("完成") } },
            title = { Text(if (isNotif) "选择允许感知通知的 App" else "选择自律契约拦截的 App") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by package name, so a row keeps its identity when the list
                    // changes.
                    items(apps, key = { it.packageName }) { app ->
                        val checked = app.packageName in selected
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A tap flips membership for this package. For example, if
                                    // selected holds a and b, tapping b saves a list holding only
                                    // a, and tapping c saves a, b and c.
                                    val next = if (checked) selected - app.packageName else selected + app.packageName
                                    vm.updateCompanionControl {
                                        // The same lambda writes to whichever list the dialog was
                                        // opened for, as chosen by isNotif.
                                        if (isNotif) it.copy(notificationWhitelist = next) else it.copy(guardedApps = next)
                                    }
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(app.label, modifier = Modifier.weight(1f), color = palette.content, fontSize = 14.sp)
                            if (checked) Text("✓", color = palette.accentContent, fontSize = 14.sp)
                        }
                    }
                }
            },
        )
    }
}

/**
 * The whole row is the click target. Only the trailing label depends on granted, changing both its
 * text and its colour between the accent and error colours.
 */
@Composable
private fun PermissionRow(title: String, granted: Boolean, onClick: () -> Unit) {
    val palette = LocalGlassPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = palette.content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            if (granted) "已开启 ›" else "去开启 ›",
            color = if (granted) palette.accentContent else palette.error,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * runCatching discards any exception thrown by startActivity, for example when no activity handles
 * the intent's action. In that case the tap does nothing and the app does not crash.
 */
private fun openSafe(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent) }
}
