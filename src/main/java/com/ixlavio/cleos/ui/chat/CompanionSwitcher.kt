/*
 * Renders a floating glass panel that lists companions as tappable rows and ends with a fixed row
 * for adding one. Each row compares its id with currentId to choose its highlight and font weight.
 * Taps report the id through onSwitch or call onAdd, and neither path calls onDismiss here, so the
 * caller must close the menu itself. The visible flag goes both to the panel and to every
 * clickable, so rows respond to taps only while it is true.
 */
package com.ixlavio.cleos.ui.chat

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
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassFloatingPanel

/**
 * "人物菜单" — liquid-glass floating menu listing the companions. The
 * companion list scrolls on its own; the "添加一个 TA" row stays below it,
 * left-aligned like the names rather than centred.
 */
@Composable
fun CompanionSwitcher(
    visible: Boolean,
    anchor: Rect,
    backdrop: Backdrop,
    companions: List<CompanionEntity>,
    currentId: Long,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onSwitch: (Long) -> Unit,
    onAdd: () -> Unit,
) {
    // Read once from the composition local, so the highlight, text, divider and icon colours all
    // come from the same palette.
    val palette = LocalGlassPalette.current
    GlassFloatingPanel(
        visible = visible,
        backdrop = backdrop,
        title = "人物菜单",
        onDismiss = onDismiss,
        modifier = modifier,
        anchor = anchor,
    ) {
        // Shared by every row and used both to clip and to paint the background, so the selection
        // fill and the press ripple follow the same rounded corners.
        val rowShape = RoundedCornerShape(18.dp)
        // The weight modifier on the list below is only available because it sits directly in this
        // Column's scope.
        Column {
            // Takes only the height it needs, so the add row sits right below it.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false).selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Ids are used as item keys, so they must be unique within the list, as LazyColumn
                // requires. If currentId matches no entry, every row draws as unselected.
                items(companions, key = { it.id }) { companion ->
                    val selected = companion.id == currentId
                    // Modifier order matters: clip comes before background and clickable so both
                    // stay rounded, and padding comes after clickable so the padded area is still
                    // part of the touch target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 46.dp)
                            .clip(rowShape)
                            .background(
                                color = if (selected) {
                                    // The selected row gets a faint accent wash rather than a
                                    // solid fill, so name text in the content colour stays
                                    // readable on it.
                                    palette.accent.copy(alpha = 0.18f)
                                } else {
                                    // Unselected rows stay see-through, so the glass backdrop
                                    // shows behind them.
                                    Color.Transparent
                                },
                                shape = rowShape,
                            )
                            .clickable(
                                enabled = visible,
                                role = Role.Button,
                                onClick = { onSwitch(companion.id) },
                            )
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 30dp slot is used for both the avatar and the add icon. With
                        // 10dp padding and 10dp spacing, names and the add label therefore both
                        // start 50dp from the row edge.
                        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                            CompanionAvatar(
                                id = companion.avatarId,
                                assetPath = companion.avatarAssetPath,
                                glyph = companion.avatarGlyph,
                                size = 30.dp,
                            )
                        }
                        // Long names are cut to one line with an ellipsis, so every row keeps the
                        // same height.
                        Text(
                            text = companion.displayName,
                            color = palette.content,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // The divider is drawn only when there are rows above it. This keeps an empty list
            // from leaving a stray line over the add row.
            if (companions.isNotEmpty()) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    color = palette.content.copy(alpha = 0.12f),
                )
            }

            // This row sits outside the LazyColumn, so it never scrolls away. It keeps the same
            // height, padding and spacing as the companion rows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(rowShape)
                    .clickable(enabled = visible, role = Role.Button, onClick = onAdd)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                    // No content description is given because the label next to it already names
                    // the action for the button role.
                    Icon(
                        imageVector = Icons.Rounded.PersonAdd,
                        contentDescription = null,
                        tint = palette.accentContent,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // Unlike the companion rows, this label never changes weight, because it has no
                // selected state.
                Text(
                    text = "添加一个 TA",
                    color = palette.content,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
