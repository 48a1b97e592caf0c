/*
 * Shows a dialog for naming a new group and picking between two and GroupChatRules.MAX_MEMBERS
 * companions. It hands the choice to onCreate. The name and picked ids live in remembered local
 * state. The caller supplies busy, which locks every input, and problem, which is shown as an
 * error. Nothing is created here: both buttons only invoke the callbacks.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.GroupChatRules
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.avatarLetter

@Composable
fun NewGroupDialog(
    tas: List<CompanionEntity>,
    busy: Boolean,
    problem: String?,
    onCreate: (name: String, taIds: List<Long>) -> Unit,
    onCancel: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    var name by remember { mutableStateOf("") }
    // Kept as a list rather than a set, so onCreate receives ids in the order they were tapped.
    // Duplicates cannot build up, because tapping a checked row removes its id instead of adding
    // it.
    var selected by remember { mutableStateOf(listOf<Long>()) }

    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
    ) {
        // The height cap plus weight(fill = false) on the inner list makes the list take only
        // leftover space and scroll. This keeps the buttons visible when there are many
        // companions.
        Column(
            modifier = Modifier.heightIn(max = 550.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("新建群聊", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            GlassTextField(
                value = name,
                onValueChange = { name = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("群名") },
                singleLine = true,
            )
            Text(
                "选 2–4 位 TA，一起聊天。每位使用自己的角色和模型；普通消息请两位接话，@ 可以点名。",
                color = palette.contentSecondary,
                fontSize = 13.sp,
            )
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Rows still render below this hint, but with fewer than two companions the
                // selection can never reach two, so the create button stays disabled.
                if (tas.size < 2) Text("先在设置里添加另一位 TA，就可以一起建群。", color = palette.contentSecondary)
                for (ta in tas) {
                    val checked = ta.id in selected
                    // At most four members; already picked ones can always be unpicked.
                    val enabled = !busy && (checked || selected.size < GroupChatRules.MAX_MEMBERS)
                    // Example: once the cap is reached, unchecked rows are disabled while checked
                    // rows stay tappable, so the user can swap a member by unpicking one first.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = enabled) {
                                // Toggles the id. Removing with filterNot drops every copy of it,
                                // and adding appends it to the end.
                                selected = if (checked) selected.filterNot { it == ta.id } else selected + ta.id
                            }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Prefers the stored emoji, otherwise falls back to a letter derived from
                        // the name, with "TA" as the fallback.
                        Avatar(ta.avatar, ta.avatarEmoji ?: avatarLetter(ta.name, "TA"), 34.dp)
                        Column(Modifier.weight(1f)) { Text(ta.name.ifBlank { "TA" }, color = palette.content); Text(ta.apiModel, color = palette.contentSecondary, fontSize = 11.sp) }
                        // A null onCheckedChange leaves the checkbox display-only. The row's
                        // clickable handles the tap, so the whole row toggles.
                        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
                    }
                }
            }
            if (problem != null) Text(problem, color = palette.error, fontSize = 12.sp)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onCancel, enabled = !busy) { Text("取消", color = palette.content) }
                // The name is passed as typed, without trimming. A name of only spaces keeps the
                // button disabled because isNotBlank fails.
                TextButton(onClick = { onCreate(name, selected) }, enabled = !busy && name.isNotBlank() && selected.size in 2..GroupChatRules.MAX_MEMBERS) {
                    Text(if (busy) "正在建群…" else "建好了", color = palette.accentContent)
                }
            }
        }
    }
}
