package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * A selectable capsule. Selected, it is tinted with the accent ([emphasized]: filled with it);
 * [compact] makes it smaller.
 */
@Composable
fun GlassChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    emphasized: Boolean = false,
    enabled: Boolean = true,
) {
    val palette = LocalGlassPalette.current
    val filled = selected && emphasized
    Text(
        text,
        modifier
            .alpha(if (enabled) 1f else .5f)
            .clip(RoundedCornerShape(50))
            .background(
                when {
                    filled -> palette.accent
                    selected -> palette.accent.copy(alpha = .16f)
                    else -> palette.content.copy(alpha = .07f)
                },
            )
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 5.dp else 8.dp),
        color = when {
            filled -> Color.White
            selected -> palette.accentContent
            else -> palette.content
        },
        fontSize = if (compact) 12.sp else 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
}

/** A switch in the palette's accent colours. */
@Composable
fun GlassSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val palette = LocalGlassPalette.current
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = palette.accent,
            uncheckedTrackColor = palette.content.copy(alpha = .12f),
            uncheckedThumbColor = palette.contentSecondary,
            uncheckedBorderColor = palette.content.copy(alpha = .2f),
        ),
    )
}

/** A slider in the palette's accent colours. */
@Composable
fun GlassSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(
            thumbColor = palette.accent,
            activeTrackColor = palette.accent,
            inactiveTrackColor = palette.content.copy(alpha = .14f),
        ),
    )
}
