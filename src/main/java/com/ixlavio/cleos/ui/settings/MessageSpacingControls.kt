/*
 * Shows a message-spacing setting as a row of preset chips, a numeric label and a slider, all
 * reading one local float, gap. Slider drags and chip taps both write gap, so the chip highlight,
 * label and slider stay in step. Changing the value parameter recreates gap from it.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.BubbleSpacing
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassSlider
import kotlin.math.roundToInt

/**
 * 消息间距的设置控件：滑块 (0–24) + 三个快捷刻度（紧贴 0 / 标准 6 / 宽松 12）。
 * 拖动滑块只预览（[onPreview]）；松手或点刻度才调 [onSave]。
 *
 * @param value    当前间距值（[remember] key，外部变化重置 gap）。
 */
@Composable
fun MessageSpacingControls(
    value: Int,
    onSave: (Int) -> Unit,
    onPreview: (Int) -> Unit = {},
) {
    val palette = LocalGlassPalette.current
    // 拖动中只预览；松手或点刻度才调 onSave。
    var gap by remember(value) {
        // Seeded from BubbleSpacing.normalized(value) rather than the raw value.
        mutableFloatStateOf(BubbleSpacing.normalized(value).toFloat())
    }
    // 三个快捷档位 (label, dp)：点击即预览并保存。
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip shows as selected when the rounded gap matches its preset, so a gap of 5.6
        // rounds to 6 and highlights 标准.
        listOf("紧贴" to 0, "标准" to 6, "宽松" to 12).forEach { (label, dp) ->
            Chip(label = label, selected = gap.roundToInt() == dp) {
                // gap is updated before the callbacks so the chips and slider reflect the tap
                // right away.
                gap = dp.toFloat()
                onPreview(dp)
                onSave(dp)
            }
        }
    }
    Text(
        text = "消息间距：${gap.roundToInt()}",
        color = palette.contentSecondary,
        fontSize = 12.sp,
    )
    // steps = 23 splits 0..24 into 25 stops, so the slider snaps to whole numbers from 0 to 24.
    GlassSlider(
        value = gap,
        onValueChange = { v ->
            gap = v
            onPreview(v.roundToInt())
        },
        valueRange = 0f..24f,
        steps = 23,
        onValueChangeFinished = { onSave(gap.roundToInt()) },
        modifier = Modifier.semantics { contentDescription = "消息间距" },
    )
    Text(
        text = "两条消息之间的距离，松手保存，聊天两边共用。头像和伸出气泡的装饰仍会占一点空间。",
        color = palette.contentSecondary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
