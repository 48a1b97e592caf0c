/*
 * Lays out a call screen and its mute and hang-up button row with Compose, passing one wallpaper
 * backdrop to every slot. CallPage pads the whole page by the horizontal safe-drawing insets and
 * by the keyboard or navigation bar at the bottom. It stacks the caption area, actions, composer
 * and controls in a column, and draws the overlay on top. Opening the keyboard removes the
 * controls row, and tapping the caption area flips the shared captions.visible flag.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop

/**
 * 通话页统一骨架：字幕体（BoxWithConstraints 作用域）+ 快捷动作 + 输入框 + 控制按钮几个槽，
 * 外加叠在内容之上的悬浮层。
 *
 * 键盘弹起时（ime 底部 inset 越过 navigationBars）隐藏控制按钮行；字幕区点击切换字幕隐藏。
 *
 * @param captions 字幕隐藏开关 state——点击字幕区时切换 [CallCaptionUi.visible]
 * @param actions 快捷动作区 composable 槽
 * @param composer 输入框 composable 槽
 * @param controls 控制按钮行 composable 槽（键盘弹起时不显示）
 * @param overlay 悬浮层（Box 作用域内，叠在整列内容之上）
 * @param content 字幕区内容
 */
@Composable
fun CallPage(
    captions: CallCaptionUi,
    actions: @Composable (Backdrop?) -> Unit,
    composer: @Composable (Backdrop?) -> Unit,
    controls: @Composable (Backdrop?) -> Unit,
    overlay: @Composable BoxScope.(Backdrop?) -> Unit = {},
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // Read once and passed unchanged to every slot and the overlay, so all glass surfaces share
    // one backdrop, which may be null.
    val backdrop = LocalWallpaperBackdrop.current
    val density = LocalDensity.current
    // Both insets are read in pixels through the current density so they can be compared directly.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    // ime 越过导航栏 inset = 键盘已弹起
    val imeOpen = imeBottom > navBottom
    // union keeps the larger bottom inset, so the padding equals the keyboard height when it is
    // open and the nav bar height otherwise, never their sum.
    val bottomInsets = WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .windowInsetsPadding(bottomInsets),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 字幕区：占满剩余高度，点击切换字幕显示/隐藏
            val visibility = if (captions.visible) "隐藏字幕" else "显示字幕"
            // weight(1f) gives the caption area whatever height remains after the other rows are
            // measured. A null indication means the tap shows no ripple, while onClickLabel still
            // tells accessibility services which toggle the tap performs.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth().clickable(
                    interactionSource = null,
                    indication = null,
                    onClickLabel = visibility,
                ) { captions.visible = !captions.visible },
                content = content,
            )
            actions(backdrop)
            composer(backdrop)
            // The controls leave composition rather than being hidden, so their height goes back
            // to the caption area while typing.
            if (!imeOpen) {
                controls(backdrop)
            }
        }
        // Declared after the Column, so it draws above it, inside the same inset padding.
        overlay(backdrop)
    }
}

/**
 * 通话控制按钮行：静音 + 挂断两个圆形玻璃按钮，水平居中排列。
 *
 * 挂断按钮用玻璃薄膜红色染色（[HangUpTint]）+ 白图标。键盘弹起隐藏不在此处判定——由 [CallPage]
 * 统一决定。
 */
@Composable
fun CallControlButtons(
    backdrop: Backdrop?,
    muted: Boolean,
    enabled: Boolean,
    onMute: () -> Unit,
    onHangUp: () -> Unit,
    hangUpDescription: String = "挂断",
) {
    val palette = LocalGlassPalette.current
    // A copy of the top-bar style with only the tint replaced, so the hang-up button keeps the
    // other glass settings.
    val hangUpStyle = palette.topBar.copy(tint = HangUpTint)
    // spacedBy with CenterHorizontally keeps a 48 dp gap between the two columns and centres the
    // pair across the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description names the action a tap performs, such as unmute while muted,
            // while the text below shows the current state.
            GlassIconButton(
                icon = if (muted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                contentDescription = if (muted) "取消静音" else "静音",
                onClick = onMute,
                backdrop = backdrop,
                style = palette.topBar,
                enabled = enabled,
                contentColor = if (muted) palette.error else palette.content,
                size = 60.dp,
            )
            Text(if (muted) "已静音" else "静音", fontSize = 12.sp, color = palette.contentSecondary)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The accessibility description can be overridden by the caller, but the visible label
            // below stays fixed.
            GlassIconButton(
                icon = Icons.Rounded.CallEnd,
                contentDescription = hangUpDescription,
                onClick = onHangUp,
                backdrop = backdrop,
                style = hangUpStyle,
                enabled = enabled,
                contentColor = Color.White,
                size = 60.dp,
            )
            Text("挂断", fontSize = 12.sp, color = palette.contentSecondary)
        }
    }
}

// 挂断按钮专属的玻璃薄膜染色
private val HangUpTint = Color(0xFFD72635).copy(alpha = 0.82f)
