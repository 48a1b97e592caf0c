/*
 * Shows a dialog where the user picks exactly two group members and starts a call with their
 * companion ids. GroupCallDialog keeps the picked ids in saved state and passes that state to the
 * body, which draws one tappable row per member. Row taps go through toggleMember, which never
 * lets the list grow past two. The start button goes through startCall, which hands the ids to
 * onStart in the order they were picked.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

@Composable
fun GroupCallDialog(
    members: List<GroupMemberEntity>,
    onDismiss: () -> Unit,
    onStart: (List<Long>) -> Unit,
) {
    val palette = LocalGlassPalette.current
    // The first two members start out selected.
    val selected = rememberSaveable {
        // rememberSaveable keeps the picks across configuration changes, but the initial value is
        // computed only once, so later changes to members do not reset it; with a single member
        // this starts as one id and the start button stays disabled.
        mutableStateOf(members.take(2).map { it.companionId })
    }

    Dialog(onDismissRequest = onDismiss) {
        GroupCallDialogBody(palette, members, selected, onDismiss, onStart)
    }
}

@Composable
private fun GroupCallDialogBody(
    palette: GlassPalette,
    members: List<GroupMemberEntity>,
    selected: MutableState<List<Long>>,
    onDismiss: () -> Unit,
    onStart: (List<Long>) -> Unit
) {
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        style = palette.card,
        contentPadding = PaddingValues(22.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("一起通话", color = palette.content, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Text("先选两位伙伴，各用自己的音色轮流接话。通话里可以说话或打字，点「打断这轮」可停止当前发言。通话文字保留在本群。参考本群记录、小本本，以及你在成员设置里允许这位 TA 带进本群的记忆。", color = palette.contentSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            Text("沿用发语音的转写服务和 TA 的声音平台，会产生转写、模型与声音服务用量。当前版本需点按打断，不能在 TA 发言时直接插话。", color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 19.sp)
            members.forEach { member ->
                val checked = selected.value.contains(member.companionId)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { toggleMember(checked, member, selected) }
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A member's emoji is shown in preference to a letter taken from the name.
                    Avatar(member.avatar, member.emoji ?: avatarLetter(member.name, "TA"), 38.dp)
                    Text(member.name, color = palette.content, modifier = Modifier.weight(1f))
                    // Unpicked members are disabled once two are already selected
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        enabled = checked || selected.selectedIds().size < 2
                    )
                }
            }
            Row(modifier = Modifier.align(Alignment.End)) {
                TextButton(onDismiss) { Text("取消", color = palette.content) }
                // The button is enabled only with exactly two ids picked.
                TextButton(onClick = { startCall(onStart, selected) }, enabled = selected.selectedIds().size == 2) {
                    Text("开始通话", color = palette.content)
                }
            }
        }
    }
}

private fun MutableState<List<Long>>.selectedIds(): List<Long> = value

private fun toggleMember(
    checked: Boolean,
    member: GroupMemberEntity,
    selected: MutableState<List<Long>>
) {
    // Example: with [5, 9], tapping 9 gives [5]; tapping 7 then gives [5, 7]; tapping 3 with [5,
    // 7] leaves it unchanged.
    selected.value = if (checked) {
        selected.value.filterNot { it == member.companionId }
    } else if (selected.value.size < 2) {
        selected.value + member.companionId
    } else selected.value
}

private fun startCall(onStart: (List<Long>) -> Unit, selected: MutableState<List<Long>>) {
    // Checks the count again so onStart never receives anything other than two ids.
    if (selected.value.size == 2) onStart(selected.value)
}
