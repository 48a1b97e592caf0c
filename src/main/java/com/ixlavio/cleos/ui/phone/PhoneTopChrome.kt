/*
 * Draws the top chrome of a phone-style screen: a glass capsule status pill, a hand-drawn battery
 * glyph, and an anchored panel for switching between phones. The pill reports its bounds in root
 * coordinates through onAnchor, so a caller can pass that Rect as the panel's anchor. When
 * canSwitch is true, tapping the pill calls onClick. The panel lists the owner's phone under id
 * -1, followed by each companion, and reports the chosen id through onSelect. All colours come
 * from LocalGlassPalette, and several shades switch on palette.dark.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.PhoneBatteryState
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassMotion
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.glassPress
import com.ixlavio.cleos.glass.liquidGlass
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassFloatingPanel
import com.ixlavio.cleos.ui.common.avatarLetter

/**
 * Capsule pill with an optional clock, the title, a down arrow shown only when canSwitch is true,
 * a Wi-Fi glyph and the battery glyph; battery falls back to a fixed default state when the caller
 * passes none.
 */
@Composable
fun PhoneStatusPill(
    title: String,
    backdrop: Backdrop,
    canSwitch: Boolean,
    clockText: String? = null,
    battery: PhoneBatteryState = PhoneBatteryState(82, false, false),
    modifier: Modifier = Modifier,
    onAnchor: (Rect) -> Unit,
    onClick: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    // A single remembered GlassMotion is handed to both liquidGlass and glassPress, so the glass
    // rendering and the press handling share one motion object that survives recomposition.
    val motion = remember { GlassMotion() }
    // onGloballyPositioned comes before padding in the chain, so the reported Rect covers the
    // whole capsule. The click handler is attached only when canSwitch is true, and it has a null
    // indication, so no default ripple is drawn.
    Box(
        modifier = modifier
            .onGloballyPositioned { onAnchor(it.boundsInRoot()) }
            .liquidGlass(
                backdrop = backdrop,
                style = palette.topBarTitle,
                shape = GlassShape.Capsule,
                motion = motion,
            )
            .glassPress(motion = motion, enabled = canSwitch)
            .then(
                if (canSwitch) Modifier.clickable(
                    interactionSource = null,
                    indication = null,
                    role = Role.Button,
                    onClickLabel = "切换 TA 的手机",
                    onClick = onClick,
                ) else Modifier
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The clock and the separator dot appear only when clockText is non-null, and the
            // title also grows from 12sp to 14sp in that case.
            if (clockText != null) {
                Text(clockText, color = palette.content, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("·", color = palette.contentSecondary, fontSize = 12.sp)
            }
            // weight(1f, fill = false) lets a long title shrink and ellipsize instead of pushing
            // the icons out, without stretching a short title.
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                color = palette.content,
                fontSize = if (clockText != null) 14.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (canSwitch) {
                Icon(
                    Icons.Rounded.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.contentSecondary,
                )
            }
            Icon(
                Icons.Rounded.Wifi,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = palette.contentSecondary,
            )
            AppleBatteryIcon(battery = battery)
        }
    }
}

/**
 * Battery glyph drawn on a fixed 24×12dp canvas: an outlined body, an inner fill bar proportional
 * to level, a terminal cap on the right, and a bolt when charging.
 */
@Composable
fun AppleBatteryIcon(
    battery: PhoneBatteryState,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val chargingGreen = if (palette.dark) Color(0xFF30D158) else Color(0xFF34C759)
    val lowRed = if (palette.dark) Color(0xFFFF453A) else Color(0xFFFF3B30)
    // Charging overrides the low state, so level 15 while charging is drawn green, and the same
    // level without charging is drawn red.
    val isLow = !battery.charging && battery.level <= 20
    val shell = when {
        battery.charging -> chargingGreen.copy(alpha = if (palette.dark) 0.72f else 0.65f)
        isLow -> lowRed.copy(alpha = if (palette.dark) 0.72f else 0.65f)
        else -> palette.content.copy(alpha = if (palette.dark) 0.52f else 0.44f)
    }
    val fill = when {
        battery.charging -> chargingGreen
        isLow -> lowRed
        else -> palette.content.copy(alpha = if (palette.dark) 0.90f else 0.78f)
    }
    // The fraction is clamped to 0.06..1, so level 0 or a negative level still shows a sliver and
    // levels above 100 draw full; level 50 gives 0.5.
    val fillFraction = (battery.level / 100f).coerceIn(0.06f, 1f)
    Canvas(
        modifier = modifier.size(width = 24.dp, height = 12.dp)
    ) {
        val strokeWidth = 1.15.dp.toPx()
        val gap = 1.10.dp.toPx()
        val capW = 1.70.dp.toPx()
        val capH = 4.20.dp.toPx()
        // With the 24dp width, the body spans 24 − 1.1 − 1.7 = 21.2dp, leaving the gap and the cap
        // on the right.
        val bodyW = (size.width - gap - capW).coerceAtLeast(1f)
        val bodyH = (size.height - strokeWidth).coerceAtLeast(1f)

        // A stroke is centred on its path, so offsetting by half the stroke and shrinking the
        // width by one stroke keeps the outline inside the body area.
        drawRoundRect(
            color = shell,
            topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
            size = Size((bodyW - strokeWidth).coerceAtLeast(0f), bodyH),
            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
            style = Stroke(width = strokeWidth),
        )

        // The fill is inset by stroke plus 1.05dp, about 2.2dp, so maxFillW ≈ 21.2 − 4.4 = 16.8dp
        // and fillH ≈ 12 − 4.4 = 7.6dp; at level 50 the bar is about 8.4dp wide.
        val padding = strokeWidth + 1.05.dp.toPx()
        val maxFillW = (bodyW - padding * 2f).coerceAtLeast(0f)
        val fillW = maxFillW * fillFraction
        val fillH = (size.height - padding * 2f).coerceAtLeast(0f)
        drawRoundRect(
            color = fill,
            topLeft = Offset(padding, padding),
            size = Size(fillW, fillH),
            cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx()),
        )

        // The cap starts at bodyW + gap, about 22.3dp, ends at the 24dp edge, and is vertically
        // centred at (12 − 4.2) / 2 = 3.9dp from the top.
        drawRoundRect(
            color = shell,
            topLeft = Offset(bodyW + gap, (size.height - capH) / 2f),
            size = Size(capW, capH),
            cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
        )

        if (battery.charging) {
            // The bolt is centred on the battery body rather than on the whole canvas, so the cap
            // does not shift it.
            val cx = bodyW / 2f
            val cy = size.height / 2f
            val boltW = 5.40.dp.toPx()
            val boltH = 9.00.dp.toPx()
            // The six vertices form a zigzag bolt that is point-symmetric about (cx, cy): each
            // vertex has a partner with both offsets negated.
            val bolt = Path().apply {
                moveTo(cx + boltW * 0.16f, cy - boltH * 0.50f)
                lineTo(cx - boltW * 0.48f, cy + boltH * 0.08f)
                lineTo(cx - boltW * 0.04f, cy + boltH * 0.08f)
                lineTo(cx - boltW * 0.16f, cy + boltH * 0.50f)
                lineTo(cx + boltW * 0.48f, cy - boltH * 0.08f)
                lineTo(cx + boltW * 0.04f, cy - boltH * 0.08f)
                close()
            }
            // The outline stroke is drawn first and the white fill is painted over it, so only the
            // outer half of the stroke shows as a dark green rim around the bolt.
            val outline = if (palette.dark) Color(0xFF0E3D1A).copy(alpha = 0.85f) else Color(0xFF1A7A32).copy(alpha = 0.60f)
            drawPath(
                path = bolt,
                color = outline,
                style = Stroke(width = 1.6.dp.toPx(), join = StrokeJoin.Round),
            )
            drawPath(
                path = bolt,
                color = Color.White,
            )
        }
    }
}

/**
 * Anchored panel listing the owner's own phone followed by every companion as a "phone".
 * Selecting a row calls [onSelect] with that companion's id, or with -1 for the owner's own phone.
 */
@Composable
fun PhoneTaSwitcherPanel(
    visible: Boolean,
    anchor: Rect,
    backdrop: Backdrop,
    companions: List<CompanionEntity>,
    currentId: Long,
    userName: String = "",
    userAvatar: String? = null,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit,
) {
    val palette = LocalGlassPalette.current
    // -1 is the id reserved for the owner's own phone; any other currentId selects the companion
    // row with that id.
    val mySelected = currentId == -1L
    // A blank or whitespace-only userName falls back to "我", which also feeds the avatar letter
    // below.
    val myDisplayName = userName.trim().ifEmpty { "我" }
    GlassFloatingPanel(
        visible = visible,
        backdrop = backdrop,
        title = "切换手机",
        onDismiss = onDismiss,
        modifier = modifier,
        anchor = anchor,
    ) {
        // Each row is clipped to this shape before its background is applied, so the selection
        // tint gets rounded corners.
        val rowShape = RoundedCornerShape(18.dp)
        // selectableGroup, together with Role.RadioButton on each row, exposes the list to
        // accessibility services as a single-choice group.
        LazyColumn(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The owner row uses a fixed string key while companions are keyed by their Long id.
            // LazyColumn rejects duplicate keys, so companion ids must be unique.
            item(key = "my_phone") {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(rowShape)
                        .then(if (mySelected) Modifier.background(palette.accentContent.copy(alpha = 0.13f)) else Modifier)
                        .selectable(selected = mySelected, enabled = visible, role = Role.RadioButton, onClick = { onSelect(-1L) })
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Shows userAvatar, with a letter taken from the display name, or from "我" as
                    // the fallback.
                    Avatar(userAvatar, avatarLetter(myDisplayName, "我"), 30.dp)
                    Column(Modifier.weight(1f)) {
                        Text(
                            "我的手机",
                            color = if (mySelected) palette.accentContent else palette.content,
                            fontSize = 15.sp, fontWeight = if (mySelected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text("我的日记 · 待办 · 权限管家", color = palette.contentSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The check mark and the accent styling both follow mySelected, so exactly one
                    // visual cue marks the active phone.
                    if (mySelected) Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = palette.accentContent)
                }
            }
            // If currentId is neither -1 nor any companion's id, no row is highlighted.
            items(companions, key = { it.id }) { comp ->
                val selected = comp.id == currentId
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(rowShape)
                        .then(
                            if (selected) Modifier.background(palette.accentContent.copy(alpha = 0.13f)) else Modifier
                        )
                        .selectable(
                            selected = selected,
                            enabled = visible,
                            role = Role.RadioButton,
                            onClick = { onSelect(comp.id) },
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The row shows the companion's name.
                    val displayName = comp.name
                    // A companion's avatarEmoji takes precedence over the letter derived from its
                    // name, with "TA" as the fallback source for that letter.
                    Avatar(comp.avatar, comp.avatarEmoji ?: avatarLetter(displayName, "TA"), 30.dp)
                    Column(Modifier.weight(1f)) {
                        Text(
                            displayName,
                            color = if (selected) palette.accentContent else palette.content,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        // softWrap = false together with maxLines = 1 keeps the subtitle on one
                        // line, ellipsized at the row's width.
                        Text(
                            "TA 的日记 · 待办 · 权限管家",
                            color = palette.contentSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                    // Only the row whose id equals currentId gets the check mark.
                    if (selected) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = palette.accentContent)
                    }
                }
            }
        }
    }
}
