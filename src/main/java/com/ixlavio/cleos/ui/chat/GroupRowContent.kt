/*
 * Draws one chat-group row inside a Box: avatars of active members, the group title with a member
 * count and update stamp, and a small dot when this group is the current one. Members and the
 * current group id arrive as State, so reading .value here makes the row recompose when either
 * changes.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.avatarLetter

@Composable
fun BoxScope.GroupRowContent(
    group: ChatGroupEntity,
    palette: GlassPalette,
    members: State<List<GroupMemberEntity>>,
    currentGroup: State<Long?>
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // Inactive members are dropped before take(4), so six members with two inactive show
            // the first four active ones; an empty or all-inactive list leaves this row empty. A
            // member's emoji is used before the avatarLetter fallback.
            members.value.filter { it.active }.take(4).forEach { m ->
                Avatar(m.avatar, m.emoji ?: avatarLetter(m.name, "TA"), size = 24.dp)
            }
        }
        // weight(1f) gives the text column the width left after the avatars and the dot.
        Column(modifier = Modifier.weight(1f)) {
            Text(group.title, color = palette.content, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // The count uses the same active filter as the avatars but is not capped, so seven
            // active members show 7 while only four avatars appear.
            Text(
                "${members.value.count { it.active }} 位 TA · ${Dates.chatStamp(group.updatedAt)}",
                color = palette.contentSecondary, fontSize = 12.sp
            )
        }
        // A null current group never equals a group id, so no dot shows when nothing is selected.
        if (currentGroup.value == group.id) {
            Box(Modifier.size(8.dp).background(palette.accentContent, CircleShape))
        }
    }
}
