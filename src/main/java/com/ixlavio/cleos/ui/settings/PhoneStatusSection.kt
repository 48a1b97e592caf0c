/*
 * Renders a settings card with three opt-in switches for sharing battery, today's screen-on time
 * and per-app usage time, and each switch asks for consent before it turns on. Turning a switch on
 * sets `consent`. Confirming the dialog either enables the ToolGroup through vm.setTool or, when a
 * usage group lacks system usage access, stores that group in `pendingUsage` and opens the
 * permission screen through openUsageAccess. The launcher callback re-reads the permission and
 * enables the pending group only if access was granted, so agreeing and granting finish in one
 * gesture. A local preview, read through a GuardedPhoneStatus that sees the latest tool set, shows
 * current values without a model call and is cleared on resume or whenever the tools change.
 */
package com.ixlavio.cleos.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixlavio.cleos.ai.GuardedPhoneStatus
import com.ixlavio.cleos.ai.PhoneStatusReader
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import kotlinx.coroutines.launch

/**
 * 手机状态设置：电量、今日使用时长、应用使用时长三个开关（默认关闭），
 * 开启前需确认；使用时长类需要系统使用情况访问权限。
 */
@Composable
fun PhoneStatusSection(vm: SettingsViewModel, settings: AppSettings) {
    val context = LocalContext.current
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the reader's guard lambda and the preview coroutine see the
    // current tool set after recomposition, even though phoneReader is remembered only per
    // context.
    val latestTools = rememberUpdatedState(settings.tools)
    // The reader is rebuilt only when the context changes, and the guard lambda reads
    // latestTools.value at call time rather than capturing an old settings.tools.
    val phoneReader = remember(context) {
        GuardedPhoneStatus(PhoneStatusReader(context)) { latestTools.value }
    }
    // 系统使用情况访问权限是否已授予
    var usageAllowed by remember { mutableStateOf(PhoneStatusReader.usageAllowed(context)) }

    // 待确认的开关："battery" / "usage" / "apps"
    var consent by rememberSaveable { mutableStateOf<String?>(null) }
    // 用户点了同意但缺权限、正在系统授权页里。记 ToolGroup name，旋转 / 进程回收后不丢
    var pendingUsage by rememberSaveable { mutableStateOf<String?>(null) }
    // The hint uses plain remember, so unlike consent and pendingUsage it does not survive
    // rotation.
    var hint by remember { mutableStateOf<String?>(null) }
    // Preview and busy are held as MutableState objects so refreshPhoneStatus can write them from
    // the coroutine, while the delegated vars read and write the same state.
    val previewState = remember { mutableStateOf<String?>(null) }
    var preview by previewState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // 授权页回来立即更新状态；若这次授权正是刚请求的用途，同意与授权同一手势完成。
    val usageAccess = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The permission is re-read on every return from the settings screen, because the activity
        // result itself is not inspected.
        usageAllowed = PhoneStatusReader.usageAllowed(context)
        // The stored name is mapped back to a ToolGroup, and a null or unknown name does nothing.
        // For example, if pendingUsage is "PhoneAppUsage" and access is now granted,
        // vm.setTool(PhoneAppUsage, true) runs; if access is still missing, only the hint is set.
        pendingUsage?.let { name -> ToolGroup.entries.firstOrNull { it.name == name } }?.let { group ->
            if (usageAllowed) vm.setTool(group, true) else hint = "没有授予使用情况访问权限，TA 目前查不到时长。"
        }
        // The marker is cleared in every case so a later return from the settings screen cannot
        // enable a group again.
        pendingUsage = null
    }
    // 回到前台时重新检查权限，并清掉旧预览
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        usageAllowed = PhoneStatusReader.usageAllowed(context)
        // Dropping the preview here keeps values read before the app went to the background from
        // being shown as current.
        preview = null
    }
    // 预览随开关 / 子权限变动失效
    LaunchedEffect(settings.tools) { preview = null }

    ListCard("手机状态") {
        Text("默认关闭 · 所有 TA 共用，仅限私聊", color = palette.contentSecondary, fontSize = 12.sp)
        Text(
            "开启后，TA 查询的数据会发送到其配置的模型接口，并保存在这次聊天的工具记录里。应用明细需单独开启，不会读取屏幕或聊天内容。",
            color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        // Turning battery on only opens the dialog, and the tool is set on confirm; turning it off
        // applies at once with no dialog.
        val batteryOn = ToolGroup.PhoneBattery in settings.tools
        ExplainedSwitch(
            "让 TA 看电量", "剩余电量与充电状态", null, batteryOn,
            { on -> if (on) consent = "battery" else vm.setTool(ToolGroup.PhoneBattery, false) },
        )
        RowDivider(0.dp)
        // 今日使用时长。关闭时清除对应的待授权标记
        val usageOn = ToolGroup.PhoneUsage in settings.tools
        ExplainedSwitch(
            "让 TA 看今日使用时长", "亮屏且解锁的累计时长估算", null, usageOn,
            { on ->
                if (on) {
                    consent = "usage"
                } else {
                    // The marker is cleared only if it belongs to this group, so a pending grant
                    // for the other usage group is kept.
                    if (pendingUsage == ToolGroup.PhoneUsage.name) pendingUsage = null
                    vm.setTool(ToolGroup.PhoneUsage, false)
                }
            },
        )
        RowDivider(0.dp)
        // 应用明细，单独开关；与使用时长共用系统使用情况访问权限
        val appOn = ToolGroup.PhoneAppUsage in settings.tools
        ExplainedSwitch(
            "让 TA 看应用使用时长", "今天各应用前台时长 · 独立分享", null, appOn,
            { on ->
                if (on) {
                    consent = "apps"
                } else {
                    if (pendingUsage == ToolGroup.PhoneAppUsage.name) pendingUsage = null
                    vm.setTool(ToolGroup.PhoneAppUsage, false)
                }
            },
        )
        // The warning appears only when a usage group is already enabled but access is missing,
        // for example after it was revoked in system settings.
        if ((settings.tools.contains(ToolGroup.PhoneUsage) || settings.tools.contains(ToolGroup.PhoneAppUsage)) &&
            !usageAllowed
        ) {
            Text("系统使用情况访问权限尚未授予或已撤回，TA 目前查不到时长。", color = palette.contentSecondary, fontSize = 12.sp)
            // pendingUsage stays null for this launch because the groups here are already on, so
            // returning from the screen only refreshes usageAllowed.
            TextButton(onClick = {
                pendingUsage = null
                openUsageAccess(usageAccess, context, { hint = it }, { pendingUsage = it })
            }) { Text("去授权") }
        }
        hint?.let { Text(it, color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp) }
        // 任一开关开启时可本机查看当前状态
        if (ToolGroup.PhoneBattery in settings.tools || ToolGroup.PhoneUsage in settings.tools ||
            ToolGroup.PhoneAppUsage in settings.tools
        ) {
            // The button is disabled while busy. chosen captures the tool set at click time, and
            // refreshPhoneStatus also receives the live latestTools holder and the two states it
            // writes to.
            TextButton(
                onClick = {
                    busy = true
                    preview = null
                    val chosen = latestTools.value
                    scope.launch { refreshPhoneStatus(chosen, phoneReader, latestTools, previewState, busyState) }
                },
                enabled = !busy,
            ) { Text(if (busy) "正在本机查询…" else "本机查看当前状态") }
            preview?.let {
                Text(it, color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp)
            }
            Text(
                "本机查看不调用模型。TA 只在需要时查询，不会因此常驻监测或增加主动消息频率。关闭后不再提供新数据，已经发出的聊天记录不会自动撤回。",
                color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp,
            )
        }
    }

    // The dialog shows while consent is non-null, and because consent is saveable the dialog
    // reappears after rotation.
    consent?.let { kind ->
        val isBattery = kind == "battery"
        val isApps = kind == "apps"
        // apps 对应应用明细，其余对应今日使用时长
        val usageGroup = if (isApps) ToolGroup.PhoneAppUsage else ToolGroup.PhoneUsage
        GlassAlertDialog(
            onDismissRequest = { consent = null },
            confirmButton = {
                TextButton(onClick = {
                    consent = null
                    hint = null
                    when {
                        isBattery -> vm.setTool(ToolGroup.PhoneBattery, true)
                        // Here the permission is checked again at confirm time rather than read
                        // from the cached usageAllowed.
                        PhoneStatusReader.usageAllowed(context) -> vm.setTool(usageGroup, true)
                        else -> {
                            // The name is stored instead of the enum, so the saveable state holds
                            // a plain String.
                            pendingUsage = usageGroup.name
                            openUsageAccess(usageAccess, context, { hint = it }, { pendingUsage = it })
                        }
                    }
                }) {
                    Text(
                        when {
                            isBattery -> "允许分享"
                            // The label reads the cached usageAllowed, which is refreshed on
                            // resume and when the settings screen returns.
                            usageAllowed -> "允许分享"
                            else -> "同意并去授权"
                        },
                    )
                }
            },
            dismissButton = { TextButton(onClick = { consent = null }) { Text("取消") } },
            title = {
                Text(
                    when {
                        isBattery -> "分享手机电量？"
                        isApps -> "分享应用使用时长？"
                        else -> "分享今日使用时长？"
                    },
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when {
                            isBattery ->
                                "允许 TA 在私聊和已有的主动消息流程中查询电量与充电状态。"
                            isApps ->
                                "允许 TA 在私聊和已有的主动消息流程中，按需查询今天各应用的前台使用时长，最多返回时长最多的 20 项，" +
                                    "包含应用名称（无法识别时显示应用标识）。仅开总时长不会提供这些明细。" +
                                    "需要系统使用情况访问权限；不读取屏幕、聊天内容或逐条打开记录，后台播放不算前台使用。统计可能不完整或与系统不同。"
                            else ->
                                "允许 TA 在私聊和已有的主动消息流程中查询今天亮屏且解锁的累计时长。" +
                                    "需要你另外授予系统使用情况访问权限；统计为估算，可能与手机自带统计不同。"
                        },
                    )
                    Text(
                        "查询结果会发送到该 TA 配置的模型接口，并保存在聊天工具记录中。所有 TA 共用此开关，群聊不会获得这项能力。可以随时关闭。",
                    )
                }
            },
        )
    }
}

/** 打开系统「使用情况访问」授权页；专用 intent 打不开时退回通用设置页，都失败则提示。 */
private fun openUsageAccess(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    setHint: (String?) -> Unit,
    setPending: (String?) -> Unit,
) {
    // Clearing the old hint first keeps a stale message from staying on screen while the
    // permission page opens.
    setHint(null)
    try {
        // The intent from PhoneStatusReader.accessIntent is tried first, and if no activity
        // handles it the generic usage-access settings action is tried next.
        launcher.launch(PhoneStatusReader.accessIntent(context))
    } catch (_: ActivityNotFoundException) {
        try {
            launcher.launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        } catch (_: Exception) {
            // If both launches fail, the pending group is dropped so no later result can enable
            // it, and the hint tells the user where to find the setting.
            setPending(null)
            setHint("无法打开授权页，请到系统设置里搜索「使用情况访问」。")
        }
    }
}
