/*
 * Draws two parts of the home screen: the inner row of a compact navigation tile, and a
 * glass-surfaced row for choosing between task assignments. The tile content takes its palette as
 * a parameter, while the selector row reads it from LocalGlassPalette. In the selector, every
 * entry becomes an equal-width tappable cell. Each cell's id is compared with currentId to set its
 * dot, text style and spoken description, and a tap passes that id to onSelect. An add control
 * always follows the cells, and a delete control is added only when canDelete is true.
 */
package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Trash2

/** Content of a compact navigation tile: icon, title, optional accent dot and value. */
@Composable private fun BoxScope.compactNavTileContent(
    accent: Boolean, palette: GlassPalette, icon: ImageVector, title: String, value: String,
) {
    // The title has weight 1f, so it takes whatever width the icon, optional dot and value leave
    // over, and it is the part that gets cut short when space runs out.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp),
            tint = if (accent) palette.accentContent else palette.contentSecondary)
        Text(title, Modifier.weight(1f),
            color = palette.content, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // The dot exists only in accent mode, so it adds one extra 5.dp gap to the row when accent
        // is true.
        if (accent) Box(Modifier.size(5.dp).background(palette.accent, CircleShape))
        // The font feature "tnum" asks for tabular figures, so digits share one width and a
        // changing value keeps the same width.
        Text(value,
            color = if (accent) palette.accentContent else palette.contentSecondary,
            fontSize = 11.5.sp,
            maxLines = 1,
            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
    }
}

/**
 * Lays out the task assignments in list order. If no entry's id equals currentId, no cell is
 * marked current; if several match, each of them is marked. Deleting is only requested through
 * onDeleteRequest, which does nothing by default, and the row never edits tas itself.
 */
@Composable
private fun TaRow(
    tas: List<com.ixlavio.cleos.data.db.CompanionEntity>,
    currentId: Long,
    onSelect: (Long) -> Unit,
    onAdd: () -> Unit,
    canDelete: Boolean = false,
    onDeleteRequest: () -> Unit = {},
) {
    val palette = LocalGlassPalette.current
    com.ixlavio.cleos.glass.GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = GlassShape.Rounded(24.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp),
    ) {
    // The glass surface pads only vertically, so the horizontal inset comes from Gutter here.
    androidx.compose.foundation.layout.Column(Modifier.padding(horizontal = Gutter)) {
        // The active TA is marked by the accent-filled dot.
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tas.forEach { ta ->
                val isCurrent = ta.id == currentId
                // Every cell has weight 1f, so cells split the width left over after the buttons
                // and labels equally. For example, three entries in 300dp of free width get 100dp
                // each. The click has no indication, so tapping draws no ripple and the dot and
                // text styling are the only feedback.
                val selectModifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .semantics {
                        // Role, selected state and the description let accessibility services
                        // announce each cell as a button and tell whether it is the current entry.
                        role = Role.Button
                        selected = isCurrent
                        contentDescription =
                            if (isCurrent) "Current task assignment: ${ta.name}" else "Select task assignment: ${ta.name}"
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(ta.id) }
                androidx.compose.foundation.layout.Box(
                    selectModifier,
                    contentAlignment = Alignment.CenterStart,
                ) {
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot is drawn in its active state only for the current entry, which
                        // is the main visual sign of the selection.
                        AccentDot(active = isCurrent, size = 5.dp)
                        Text(
                            text = ta.name,
                            color = if (isCurrent) palette.content else palette.contentSecondary,
                            fontSize = 13.5.sp,
                            fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The add button is always shown and calls onAdd with no argument, so the caller
            // decides what the new entry contains.
            IconBadgeButton(
                onClick = onAdd,
                size = 24.dp,
                iconSize = 14.dp,
                softCircle = false,
                accessibility = AccessibilityCopy.add("task assignment"),
            ) {
                Icon(
                    Lucide.Plus,
                    null,
                    tint = palette.accent,
                    modifier = Modifier.size(14.dp),
                )
            }
            // This label is a separate Text outside the button, so tapping it does not trigger
            // onAdd.
            Text(
                "new",
                color = palette.contentTertiary,
                fontSize = 11.sp,
            )
            // Delete the current TA.
            if (canDelete) {
                // Shown only when canDelete is true. It targets the current entry in its
                // description but passes no id, so the caller must resolve which entry to remove.
                IconBadgeButton(
                    onClick = onDeleteRequest,
                    size = 24.dp,
                    iconSize = 14.dp,
                    softCircle = false,
                    accessibility = AccessibilityCopy.delete(
                        "current task assignment",
                        "helper note",
                    ),
                ) {
                    Icon(
                        Lucide.Trash2,
                        null,
                        tint = palette.contentTertiary,
                        modifier = Modifier.size(14.dp),
                    )
                }
                Text(
                    "delete",
                    color = palette.contentTertiary,
                    fontSize = 11.sp,
                )
            }
        }
    }
    }
}
