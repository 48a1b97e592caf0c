/*
 * Renders a settings section where the user picks one message-sending style for this TA from a
 * sliding capsule tab row. The current choice comes from vm.messageStyle through MessageStyle.of.
 * A tap sends the chosen entry's id back through vm.chooseMessageStyle, and the tabs are disabled
 * while vm.messageStyleSaving is true. Below the tabs it shows the selected style's description,
 * fixed notes, a notice when the Messages tool group is off, and the save progress or error.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.MessageStyle
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.SlidingCapsuleTabs
import com.ixlavio.cleos.ui.common.systemMotionEnabled

/** 每位 TA 独立的消息发送偏好。 */
@Composable
internal fun MessageStyleSection(vm: SettingsViewModel) {
    val p = LocalGlassPalette.current
    val settings by vm.settings.collectAsStateWithLifecycle()
    // The tab index is the enum ordinal, so the labels built from entries, selectedIndex and the
    // entries[index] lookup on tap all rely on the same entry order.
    val selected = MessageStyle.of(vm.messageStyle)

    Section("消息发送偏好") {
        val motionEnabled = systemMotionEnabled()
        SlidingCapsuleTabs(
            labels = MessageStyle.entries.map { it.title },
            selectedIndex = selected.ordinal,
            motion = motionEnabled,
            enabled = !vm.messageStyleSaving,
        ) { index ->
            vm.chooseMessageStyle(MessageStyle.entries[index].id)
        }

        Text(
            selected.description,
            color = p.content,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )

        Text(
            "仅对这位 TA 的私聊文字生效，选择后自动保存。你当轮明确说「完整说」「别分条」或「分开发」，TA 会优先按这次要求表达。",
            color = p.contentSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
        Text(
            "这是表达偏好，实际发送仍取决于模型。连贯长文会尽量保持完整，App 不按字数或换行强拆，也不会因此多请求一次模型。语音回复、通话和群聊沿用原方式。",
            color = p.contentSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )

        // This notice only informs; the style can still be chosen while Messages is missing from
        // settings.tools.
        if (ToolGroup.Messages !in settings.tools) {
            Text(
                "分条发送能力目前关闭；可到「TA能做的 → 分条消息与表情回应」开启。当前仍可正常发送完整文字。",
                color = p.contentSecondary,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        if (vm.messageStyleSaving) {
            Text("正在保存…", color = p.contentSecondary, fontSize = 12.sp)
        }
        // Shown only while messageStyleError is non-null, in the palette's error colour.
        vm.messageStyleError?.let { Text(it, color = p.error, fontSize = 12.sp) }
    }
}
