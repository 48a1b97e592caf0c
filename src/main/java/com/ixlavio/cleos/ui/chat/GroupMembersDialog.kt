/*
 * Shows a dialog in one of two modes, chosen by whether onPick is null: with onPick it lets the
 * user tick group members, and without it it edits the group's name and interjection setting and
 * offers member management and memory-sharing controls. GroupMembersDialog holds the draft name,
 * interjection flag and picks as saveable state keyed by group.id, then passes those state holders
 * to GroupMembersDialogContent, which reads and writes them directly. Nothing leaves the dialog
 * until the confirm button hands the drafts and callbacks to saveGroupMembersDialog; cancel and
 * outside dismissal only call onDismiss. The canManage flag disables the editing controls.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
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
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

/** Dialog for editing a saved group's name, interjection setting and members. */
@Composable
fun GroupMembersDialog(
    group: ChatGroupEntity, members: List<GroupMemberEntity>, active: Set<Long>, selected: List<Long>?,
    onPick: ((List<Long>) -> Unit)?, onDismiss: () -> Unit, onSave: (String, Boolean) -> Unit,
    canManage: Boolean = true, onManage: () -> Unit = {},
    onMemorySharing: ((GroupMemberEntity) -> Unit)? = null,
) {
    val palette = LocalGlassPalette.current
    // Keyed by group.id, so opening the dialog for a different group restarts the draft from that
    // group's title, while the same group keeps its edits when the state is saved and restored.
    val name = rememberSaveable(group.id) { mutableStateOf(group.title) }
    // A draft copy of group.allowInterjections; the switch changes only this copy, and the value
    // reaches the caller only through the save path.
    val interjections = rememberSaveable(group.id) { mutableStateOf(group.allowInterjections) }
    // Picks start from the given selection, or empty when there is none.
    val picks = rememberSaveable(group.id) { mutableStateOf(selected.orEmpty()) }
    // A back press or a tap outside the dialog calls onDismiss, the same callback as the cancel
    // button, so onSave and onPick are not called.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            // The drafts are passed as MutableState holders so the content can write them in
            // place. The arguments are positional and must follow the parameter order of
            // GroupMembersDialogContent.
            GroupMembersDialogContent(onPick, palette, name, canManage, members, active, picks, onMemorySharing, interjections, onDismiss, onManage, onSave)
        }
    }
}

// Content of the members dialog: the name field, the member list with pick and
// share controls, the interjection switch, and the save and cancel buttons.
// toggleMemberPick and saveGroupMembersDialog are declared in EditGroupMembersDialog.kt.
@Composable
internal fun BoxScope.GroupMembersDialogContent(
    onPick: ((List<Long>) -> Unit)?,
    palette: GlassPalette,
    name: MutableState<String>,
    canManage: Boolean,
    members: List<GroupMemberEntity>,
    active: Set<Long>,
    picks: MutableState<List<Long>>,
    onMemorySharing: ((GroupMemberEntity) -> Unit)?,
    interjections: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onManage: () -> Unit,
    onSave: (String, Boolean) -> Unit,
) {
    // The 550dp cap works with the weighted member list below: the list shrinks and scrolls while
    // the title, footnote and buttons stay visible.
    Column(
        Modifier.heightIn(max = 550.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (onPick != null) "想请谁接话" else "群里的伙伴",
            color = palette.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The name field appears only in edit mode, and input is cut to its first 40 characters.
        // For example, pasting 50 characters keeps 40. The field stays editable when canManage is
        // false, but the save button is disabled.
        if (onPick == null) {
            GlassTextField(
                name.value,
                { name.value = it.take(40) },
                Modifier.fillMaxWidth(),
                label = { Text("群名") },
                singleLine = true,
            )
        }
        // With fill = false, the list takes only the height its rows need, up to the space the
        // capped column has left.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // While picking, members who left the group are hidden.
            members.filter { onPick == null || it.active }.forEach { member ->
                val live = member.active && member.companionId in active
                // In pick mode the whole row toggles the pick, because the Checkbox below has no
                // onCheckedChange and only displays the state.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = onPick != null && live,
                            onClick = { toggleMemberPick(member, picks) },
                        )
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The member's emoji is preferred, and the letter from avatarLetter is the
                    // fallback.
                    Avatar(
                        member.avatar,
                        member.emoji ?: avatarLetter(member.name, "TA"),
                        size = 34.dp,
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            member.name +
                                when {
                                    !member.active -> " · 已离群"
                                    !live -> " · TA 已删除"
                                    else -> ""
                                },
                            color = palette.content,
                        )
                        // The sharing status line appears only in edit mode and only for live
                        // members.
                        if (onPick == null && live) {
                            Text(
                                if (member.sharePrivateMemories) "已开启记忆共享" else "私人记忆未共享",
                                color = palette.contentSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    when {
                        // Pick mode always shows a checkbox, ticked when the member's companionId
                        // is in picks. Members that are in the group but not live still appear,
                        // with the checkbox disabled.
                        onPick != null ->
                            Checkbox(
                                checked = member.companionId in picks.value,
                                onCheckedChange = null,
                                enabled = live,
                            )

                        // In edit mode only live members get the memory-sharing button, and only
                        // when a callback was given. The button is disabled while canManage is
                        // false. Other members get no trailing control.
                        live && onMemorySharing != null ->
                            TextButton(
                                onClick = { onMemorySharing(member) },
                                enabled = canManage,
                            ) {
                                Text("记忆共享", color = palette.accentContent)
                            }
                    }
                }
            }
        }
        Text(
            if (onPick != null) {
                "只请点名的 TA 回复；不选人时轮流请两位接话。"
            } else {
                "共同聊天与工具结果只留在本群。可查天气、读朋友圈、搜图发图、查看已同步的系统日历，以及按要求定闹钟或计时器，跟随设置中的工具开关；私聊和私密日记各自保留。"
            },
            color = palette.contentSecondary,
            fontSize = 12.sp,
        )
        // The interjection switch and the canManage hint belong to edit mode only.
        if (onPick == null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("顺势接话", color = palette.content, fontSize = 14.sp)
                    Text(
                        "话题合适时，伙伴可邀请一位还没发言的人。每轮最多多一位，会增加模型用量；@ 点名时不插话。",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
                // The switch flips only the draft flag and is locked while canManage is false.
                GlassSwitch(
                    interjections.value,
                    { interjections.value = it },
                    enabled = canManage,
                )
            }
            if (!canManage) {
                Text(
                    "先停止这一轮，再调整群设置。",
                    color = palette.contentSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        Row(
            Modifier.align(Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) {
                Text("取消", color = palette.content)
            }
            // Member management is offered only in edit mode and is disabled with the other
            // controls when canManage is false.
            if (onPick == null) {
                TextButton(onClick = onManage, enabled = canManage) {
                    Text("调整成员", color = palette.accentContent)
                }
            }
            // In pick mode the confirm button is always enabled, even with no picks. In edit mode
            // it needs canManage and a name that is not blank, so a name of only spaces disables
            // it.
            TextButton(
                onClick = {
                    saveGroupMembersDialog(onPick, onSave, picks, active, members, name, interjections)
                },
                enabled =
                    onPick != null ||
                        (canManage && name.value.isNotBlank()),
            ) {
                // The confirm label changes with the mode, just like the title and the footnote.
                Text(
                    if (onPick != null) "选好了" else "保存",
                    color = palette.accentContent,
                )
            }
        }
    }
}
