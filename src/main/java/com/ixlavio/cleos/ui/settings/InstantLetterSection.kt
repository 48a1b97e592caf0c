/*
 * Builds the instant-letter settings section. It shows mode chips, a description of the chosen
 * mode, a hint when letter tools are off, and a button that opens the envelope theme picker. The
 * mode is read from and written to the view model, while tool permissions come from the app-wide
 * settings flow.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.letters.EnvelopeThemePicker

/**
 * 即时写信模式选择与信封主题入口。
 */
@Composable
fun InstantLetterSection(vm: SettingsViewModel) {
    val container = appContainer()
    // Uses AppSettings() defaults until the flow first emits, and collection pauses while the
    // lifecycle is below STARTED.
    val settings by container.settings.settings.collectAsStateWithLifecycle(AppSettings())
    val muted = LocalGlassPalette.current.contentSecondary
    // Kept with remember, so it survives recomposition but not recreation of the composition.
    var themes by remember { mutableStateOf(false) }
    if (themes) EnvelopeThemePicker(onDismiss = { themes = false })

    Section("即时写信") {
        Text("这位 TA 什么时候可以写信", color = LocalGlassPalette.current.content, fontSize = 14.sp)
        val vmMode = vm.instantLetterMode
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps a stored mode key to its label. Each chip is given whether its key
            // equals the current mode, and a click sends that key to chooseInstantLetterMode.
            listOf("requested" to "仅请求时", "auto" to "允许主动写", "off" to "关闭")
                .forEach { (mode, label) ->
                    Chip(label, vm.instantLetterMode == mode) { vm.chooseInstantLetterMode(mode) }
                }
        }
        // Any mode other than "auto" or "off" falls through to the requested-only text.
        Text(
            when (vmMode) {
                "auto" -> "TA 可以在重要或适合完整表达的情境中寄信，也可以继续普通聊天。自动写信至少隔 6 小时，最近 24 小时最多 2 封；你明确请求时不受这两项限制。同一轮只寄一封，删除信件不会重置次数。"
                "off" -> "这位 TA 不会生成即时信件。你仍可自己写信，原有回忆来信与延时回信保持原设置。"
                else -> "默认只在你明确请 TA 写信时寄出；也可以在聊天「＋」里点击「请 TA 写信」。请求不受自动写信冷却限制，同一轮只寄一封。"
            },
            color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        // The hint appears only when ToolGroup.Letters is absent from settings.tools.
        if (ToolGroup.Letters !in settings.tools) {
            Text("工具权限中的信件功能目前关闭；开启后 TA 才能即时写信。", color = muted, fontSize = 12.sp)
        }
        Text("信封沿用你的默认主题，寄出后样式固定。即时信也会保存在「和 TA 的信」里。",
            color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        // Setting the flag makes the next composition show EnvelopeThemePicker, and its onDismiss
        // clears the flag.
        TextButton(onClick = { themes = true }) { Text("设置邮封主题") }
    }
}
