/*
 * Draws one conversation row inside a Box: a text column with the title and a formatted update
 * stamp, plus a trailing dot when the row's id matches the current conversation id. The current id
 * is read from a State during composition, so rows recompose when it changes.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Dates

/** 会话行：标题、更新时间，当前会话后面带一个圆点。 */
@Composable
private fun BoxScope.ConversationRowContent(
    entity: ConversationEntity,
    palette: GlassPalette,
    current: State<Long?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column the leftover width, which keeps the dot pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(
                entity.title,
                color = palette.content,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                Dates.chatStamp(entity.updatedAt),
                color = palette.contentSecondary,
                fontSize = 12.sp,
            )
        }
        // A null current id never equals a row id, so then no row gets the dot.
        if (entity.id == current.value) {
            // The 10 dp gap keeps the dot off the text.
            Spacer(Modifier.width(10.dp))
            Box(Modifier.size(8.dp).background(palette.accentContent, CircleShape))
        }
    }
}
