package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.circularPressFeedback

@Composable
private fun BoxScope.taRowContent(
    tas: List<CompanionEntity>,
    currentId: Long,
    palette: GlassPalette,
    onSelect: (CompanionEntity) -> Unit,
    onAdd: () -> Unit,
    canDelete: Boolean,
    onDeleteRequest: () -> Unit,
) {
    // 头像行可水平滚动，后接“添加”和（可选的）“删除”按钮。
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        tas.forEach { t ->
            val selected = t.id == currentId
            // Keyed on the id so each chip keeps its own source. The same source drives the click
            // and the circle's press feedback, so pressing anywhere in the column, label included,
            // animates the avatar ring.
            val chipInteractionSource = remember(t.id) { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .width(50.dp + 8.dp)
                    .clickable(
                        interactionSource = chipInteractionSource,
                        indication = null,
                        onClickLabel = "和${t.name.ifBlank { "TA" }}聊",
                    ) { onSelect(t) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .circularPressFeedback(chipInteractionSource)
                        .then(if (selected) Modifier.border(2.dp, palette.accent, CircleShape) else Modifier)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Avatar(
                        url = t.avatar,
                        emoji = t.avatarEmoji ?: t.name.avatarLetter("TA"),
                        size = 46.dp
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = t.name.ifBlank { "TA" },
                    color = if (selected) palette.accentContent else palette.contentSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        val addInteractionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .width(50.dp + 8.dp)
                .clickable(
                    interactionSource = addInteractionSource,
                    indication = null,
                    onClick = onAdd,
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .circularPressFeedback(addInteractionSource)
                    .padding(4.dp)
                    .background(palette.content.copy(alpha = 0.08f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Add, "添加一个 TA", tint = palette.contentSecondary)
            }
            Spacer(Modifier.height(4.dp))
            Text("添加", color = palette.contentSecondary, fontSize = 12.sp)
        }

        // The delete tile is shown only when canDelete is true.
        if (canDelete) {
            val deleteInteractionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .width(50.dp + 8.dp)
                    .clickable(
                        interactionSource = deleteInteractionSource,
                        indication = null,
                        onClick = onDeleteRequest,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .circularPressFeedback(deleteInteractionSource)
                        .padding(4.dp)
                        .background(
                            palette.error.copy(alpha = if (palette.dark) 0.16f else 0.10f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.DeleteOutline, "删除当前 TA", tint = palette.error)
                }
                Spacer(Modifier.height(4.dp))
                Text("删除", color = palette.error, fontSize = 12.sp)
            }
        }
    }
}
