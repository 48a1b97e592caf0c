/*
 * Renders the body of a group-membership editor: each companion in tas becomes a tappable row
 * whose checked state is read from effective. Tapping a row writes a new id list into selected,
 * but the rows, the count and the save button all read effective, so the screen only changes once
 * the caller passes in a new effective. While busy, every row and both buttons are disabled. Save
 * hands effective to onSave only when its size lies between 2 and GroupChatRules.MAX_MEMBERS.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.GroupChatRules
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

// Content of the edit-group-members dialog: lays out the title, hints, the selectable list
// of companions with their status, an optional problem message and the cancel and save buttons.
@Composable
internal fun BoxScope.EditGroupMembersContent(
    palette: GlassPalette,
    effective: List<Long>,
    available: Set<Long>,
    problem: String?,
    tas: List<CompanionEntity>,
    members: List<GroupMemberEntity>,
    busy: Boolean,
    selected: MutableState<List<Long>>,
    onDismiss: () -> Unit,
    onSave: (List<Long>) -> Unit,
) {
    // The 550.dp cap bounds the whole dialog, and the inner list's weight(1f, fill = false) lets
    // the list shrink and scroll, so the buttons stay visible when there are many companions.
    Column(
        modifier = Modifier.heightIn(max = 550.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "\u8c03\u6574\u7fa4\u6210\u5458",
            color = palette.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The count interpolated here is effective.size, not the size of selected.value.
        Text(
            "\u9009 2\u20134 \u4f4d TA \u00b7 \u5df2\u9009 ${effective.size} \u4f4d",
            color = palette.contentSecondary,
            fontSize = 13.sp,
        )
        Text(
            "\u52a0\u5165\u540e\u80fd\u770b\u5230\u672c\u7fa4\u5df2\u6709\u804a\u5929\u3002\u79bb\u5f00\u540e\u4e0d\u518d\u63a5\u8bdd\uff0c\u8fc7\u53bb\u7684\u6d88\u606f\u4f1a\u4fdd\u7559\u3002",
            color = palette.contentSecondary,
            fontSize = 12.sp,
        )
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            tas.forEach { ta ->
                // Existing membership record for this companion, if any
                val member = members.firstOrNull { it.companionId == ta.id }
                val checked = effective.contains(ta.id)
                // At most four can be selected; selected ones can always be unselected
                val enabled = !busy && (checked || effective.size < GroupChatRules.MAX_MEMBERS)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = enabled) {
                            // The new list is built from effective rather than selected.value; for
                            // example, with effective [1, 2], tapping id 3 stores [1, 2, 3] and
                            // tapping id 2 stores [1].
                            selected.value = if (checked) effective - ta.id else effective + ta.id
                        }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The emoji falls back in order: the member's emoji, then the companion's
                    // avatarEmoji, then a letter taken from the name with "TA" as the default.
                    Avatar(
                        member?.avatar ?: ta.avatar,
                        member?.emoji ?: ta.avatarEmoji ?: avatarLetter(ta.name, "TA"),
                        34.dp,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            member?.name ?: ta.name.ifBlank { "TA" },
                            color = palette.content,
                        )
                        // The three branches tell apart an active member, a member record that is
                        // no longer active, and a companion with no record at all.
                        Text(
                            when {
                                member != null && member.active -> "\u5f53\u524d\u5728\u7fa4\u91cc"
                                member != null -> "\u5df2\u79bb\u7fa4\uff0c\u53ef\u4ee5\u91cd\u65b0\u52a0\u5165"
                                else -> "\u8fd8\u6ca1\u52a0\u5165\u8fd9\u4e2a\u7fa4"
                            },
                            color = palette.contentSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    // With onCheckedChange null, the checkbox only displays state; the clickable
                    // Row handles all toggling.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        enabled = enabled,
                    )
                }
            }
        }
        // This hint depends on available, not on effective, so it shows whenever fewer than two
        // companion ids are available, whatever is ticked.
        if (available.size < 2) {
            Text(
                "\u9700\u8981\u81f3\u5c11\u4e24\u4f4d TA\uff0c\u5148\u5728\u8bbe\u7f6e\u91cc\u6dfb\u52a0\u4e00\u4f4d\u4f19\u4f34\u3002",
                color = palette.contentSecondary,
                fontSize = 12.sp,
            )
        }
        // The caller-supplied problem text appears in the error colour only when it is non-null.
        problem?.let {
            Text(it, color = palette.error, fontSize = 12.sp)
        }
        Row(modifier = Modifier.align(Alignment.End)) {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("\u53d6\u6d88", color = palette.content)
            }
            // For example, with one id selected save stays disabled, with two it is enabled, and
            // above MAX_MEMBERS it is disabled again.
            TextButton(
                onClick = { onSave(effective) },
                enabled = !busy && effective.size in 2..GroupChatRules.MAX_MEMBERS,
            ) {
                // The label switches while busy, and the button is disabled at the same time, so a
                // second save cannot start.
                Text(
                    if (busy) "\u6b63\u5728\u4fdd\u5b58\u2026" else "\u4fdd\u5b58\u6210\u5458",
                    color = palette.accentContent,
                )
            }
        }
    }
}
