/*
 * Shows a full-screen dimmed passcode prompt with a title, four progress dots, a fixed-height
 * error line and a keypad with digits 0–9, cancel and backspace. The typed digits, the wrong-entry
 * flag and the verifying flag are each held in a remembered MutableState. Every digit key,
 * including 0, passes those holders, the coroutine scope, the shake animation and the latest
 * verify callback to pressDigit. Backspace edits the digits state directly, and cancel calls
 * onCancel. While verifying is true, cancel, backspace and every digit key are disabled.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop

/**
 * 验证密码覆盖层：半透明遮罩上的 4 位密码数字键盘。
 *
 * @param onVerify 校验输入的密码，返回是否正确。
 */
@Composable
internal fun PhonePasscodeOverlay(
    taName: String,
    subtitle: String,
    statusTop: Dp,
    bottomInset: Dp,
    onCancel: () -> Unit,
    onVerify: suspend (String) -> Boolean,
) {
    val palette = LocalGlassPalette.current
    val backdrop = LocalWallpaperBackdrop.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Wrapping onVerify in rememberUpdatedState means a coroutine started earlier still reaches
    // the newest callback after the parent recomposes with a different lambda.
    val currentOnVerify = rememberUpdatedState(onVerify)
    // The raw MutableState holders are kept next to the delegated vars because pressDigit takes
    // the holders themselves, so it can read and change them outside this composition.
    val digitsState = remember { mutableStateOf("") }
    var digits by digitsState
    val wrongState = remember { mutableStateOf(false) }
    var wrong by wrongState
    val verifyingState = remember { mutableStateOf(false) }
    // This is a read-only delegate: this composable never sets verifying itself and only hands
    // verifyingState on to pressDigit.
    val verifying by verifyingState
    // 圆点行的水平抖动位移
    val shake = remember { Animatable(0f) }
    // The shake distance is converted from 11.dp to pixels for the current density, so it is 33f
    // at density 3.0, and it is passed to pressDigit together with the shake animatable.
    val shakePx = with(density) { 11.dp.toPx() }

    // 键盘按键沿用 notice 样式
    val keyStyle = palette.notice.copy(shadowAlpha = 0f)

    // The scrim is black at 0.50 alpha in the dark theme and white at 0.42 alpha in the light
    // theme. The clickable with no indication and an empty onClick takes the taps, so they do not
    // fall through to whatever lies under the overlay. The top padding adds 56.dp to statusTop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // 半透明遮罩，深色主题用黑色、浅色主题用白色
            .background(
                (if (palette.dark) Color.Black else Color.White)
                    .copy(alpha = if (palette.dark) 0.50f else 0.42f),
            )
            .clickable(interactionSource = null, indication = null, onClick = {})
            .padding(
                start = 24.dp,
                top = statusTop + 56.dp,
                end = 24.dp,
                bottom = bottomInset + 16.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // 标题区
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "输入密码",
                    color = palette.content,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank or whitespace-only subtitle falls back to a line built from taName, so
                // an empty string never shows as an empty caption.
                Text(
                    text = subtitle.ifBlank { "${taName}设置的 4 位密码" },
                    color = palette.contentSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // 四位圆点
            Row(
                modifier = Modifier.graphicsLayer { translationX = shake.value },
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Exactly four dots are always drawn, and a dot is filled when its index is below
                // digits.length. For example, "12" fills dots 0 and 1 and outlines dots 2 and 3,
                // and any length of 4 or more fills all of them.
                repeat(4) { index ->
                    val filled = index < digits.length
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .then(
                                if (filled) {
                                    Modifier.background(palette.content)
                                } else {
                                    // An unfilled dot keeps the same 14.dp size as a filled one
                                    // and shows only a 1.5.dp outline at 60% of the secondary
                                    // color, so the row width does not change as digits are
                                    // entered.
                                    Modifier.border(1.5.dp, palette.contentSecondary.copy(alpha = 0.6f), CircleShape)
                                },
                            ),
                    )
                }
            }

            // 错误文案（有占位高度，出现/消失不撑动键盘）
            Box(modifier = Modifier.height(20.dp), contentAlignment = Alignment.Center) {
                // The message appears only while wrong is true, and the 20.dp box around it keeps
                // that space reserved either way.
                if (wrong) {
                    Text(
                        text = "密码不正确，请再试一次",
                        color = palette.error,
                        fontSize = 12.sp,
                    )
                }
            }

            // Every key cell in the keypad is 68.dp, and this includes the cancel and backspace
            // slots, so the 0 key stays lined up under 8.
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // 数字键 1–9
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                ).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        // Each key sends its own label string d as the digit, so the label and the
                        // value entered cannot differ.
                        row.forEach { d ->
                            GlassButton(
                                onClick = {
                                    pressDigit(haptic, scope, verifyingState, digitsState, wrongState, shake, shakePx, currentOnVerify, d)
                                },
                                backdrop = backdrop,
                                modifier = Modifier.size(68.dp),
                                style = keyStyle,
                                shape = GlassShape.Capsule,
                                enabled = !verifying,
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text(
                                    text = d,
                                    color = palette.content,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Light,
                                )
                            }
                        }
                    }
                }
                // 底行：取消 · 0 · 删除
                Row(
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(68.dp), contentAlignment = Alignment.Center) {
                        // The cancel TextButton is wrapped in a 68.dp box so it takes a key-sized
                        // cell. It is disabled while verifying, so onCancel cannot run during a
                        // check.
                        TextButton(onClick = onCancel, enabled = !verifying) {
                            Text(text = "取消", color = palette.content, fontSize = 15.sp)
                        }
                    }
                    // The 0 key uses the same pressDigit call as the 1–9 keys and differs only in
                    // the literal "0".
                    GlassButton(
                        onClick = {
                            pressDigit(haptic, scope, verifyingState, digitsState, wrongState, shake, shakePx, currentOnVerify, "0")
                        },
                        backdrop = backdrop,
                        modifier = Modifier.size(68.dp),
                        style = keyStyle,
                        shape = GlassShape.Capsule,
                        enabled = !verifying,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = "0",
                            color = palette.content,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Light,
                        )
                    }
                    Box(modifier = Modifier.size(68.dp), contentAlignment = Alignment.Center) {
                        // The backspace icon is composed only when at least one digit is present.
                        // The empty 68.dp box is still kept, so the bottom row does not shift.
                        if (digits.isNotEmpty()) {
                            IconButton(
                                onClick = {
                                    if (!verifying && digits.isNotEmpty()) {
                                        wrong = false
                                        digits = digits.dropLast(1)
                                    }
                                },
                                enabled = !verifying,
                            ) {
                                Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "删除一位", tint = palette.content)
                            }
                        }
                    }
                }
            }
        }
    }
}
