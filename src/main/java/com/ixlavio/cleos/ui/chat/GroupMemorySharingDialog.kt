/*
 * Shows a dialog where the user picks which of one group member's shareable memories may be used
 * in one group, and whether that sharing is on. The saved grants arrive as an encoded value on the
 * member and are decoded into grants keyed by memory id. They are then checked against
 * fingerprints of the member's current memories, so only grants that still match count as active.
 * Toggling a row re-encodes the active grants into saveable state. Save passes the switch value
 * and the active grants to the caller, which does the storing. A null memory list means loading;
 * `busy` locks every control and blocks dismissal.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.ixlavio.cleos.ai.GroupMemoryGrant
import com.ixlavio.cleos.ai.GroupPrivateMemories
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField

/**
 * A null `memories` is treated as still loading: a progress bar replaces the count, and both the
 * switch and Save stay disabled. `problem` is shown as error text above the buttons.
 * `memoryEnabled` only adds a notice and does not change what can be selected.
 */
@Composable
fun GroupMemorySharingDialog(
    group: ChatGroupEntity,
    member: GroupMemberEntity,
    memories: List<MemoryEntity>?,
    busy: Boolean,
    problem: String?,
    memoryEnabled: Boolean,
    onDismiss: () -> Unit,
    onSave: (Boolean, List<GroupMemoryGrant>) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Any bottom inset from the soft keyboard counts as visible; the intro text is hidden then, to
    // leave room for the list.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Keyed on group id, group creation time and companion, so a change in any of them drops the
    // edited switch value and reseeds it from the member.
    var sharingEnabled by rememberSaveable(group.id, group.createdAt, member.companionId) {
        mutableStateOf(member.sharePrivateMemories)
    }
    // Holds the encoded grant list, not decoded objects, so it can survive through
    // `rememberSaveable`; every edit goes through `toggle`, which re-encodes.
    var selectedJson by rememberSaveable(group.id, group.createdAt, member.companionId) {
        mutableStateOf(member.privateMemoryGrants)
    }
    // Search and expansion are keyed without `createdAt`, so they reset only when the group id or
    // companion changes.
    var search by rememberSaveable(group.id, member.companionId) { mutableStateOf("") }
    // Ids of memories whose detail list is open; a list of `Long` is kept so it can be saved with
    // the rest of the state.
    var expanded by rememberSaveable(group.id, member.companionId) { mutableStateOf(emptyList<Long>()) }
    // Decoded once per encoded value; if two grants share an id, `associateBy` keeps the last one.
    val selected = remember(selectedJson) {
        GroupPrivateMemories.decode(selectedJson).associateBy { it.id }
    }
    // Despite its name this holds the entities themselves: only this companion's memories that
    // pass `shareable`, in the order given.
    val currentMemoryIds = remember(member.companionId, memories) {
        memories.orEmpty()
            .filter { it.companionId == member.companionId && GroupPrivateMemories.shareable(it) }
    }
    // Maps each shareable memory id to its current fingerprint; a grant is valid only while its
    // stored fingerprint equals this value.
    val currentFingerprint = remember(currentMemoryIds) {
        currentMemoryIds.associate { it.id to GroupPrivateMemories.fingerprint(it) }
    }
    // Grants whose memory changed or disappeared no longer match a fingerprint and count as stale.
    val activeSelection = selected.values.filter { currentFingerprint[it.id] == it.fingerprint }
    // Example: three saved grants, one memory edited since and one deleted, gives one active grant
    // and a stale count of 2.
    val staleCount = selected.size - activeSelection.size
    // With sharing off, Save needs only a loaded list and no pending save, so it can always clear;
    // with sharing on, at least one active grant is required.
    val canSave = !busy && memories != null && (!sharingEnabled || activeSelection.isNotEmpty())
    // A blank query shows every shareable memory. Otherwise it matches name, summary or any
    // decoded detail, ignoring case; detail decoding runs only when the name and summary miss.
    val visible = remember(currentMemoryIds, search) {
        currentMemoryIds.filter {
            search.isBlank() || it.name.contains(search, true) || it.summary.contains(search, true) ||
                MemoryDetails.decode(it.details).any { detail -> detail.contains(search, true) }
        }
    }
    // Back press and outside taps are ignored while a save is running.
    val dismiss = { if (!busy) onDismiss() }

    // Builds a fresh grant from the memory as it is now. If the stored grant equals it, the memory
    // is removed; at 20 active grants nothing changes. Otherwise any old grant for the same id is
    // replaced by the fresh one, so re-ticking an edited memory re-approves it. Since `next` is
    // built from `activeSelection`, any toggle also drops every stale grant from the saved state.
    fun toggle(memory: MemoryEntity) {
        val grant = GroupPrivateMemories.grant(memory)
        val next = when {
            selected[memory.id] == grant -> activeSelection.filterNot { it.id == memory.id }
            activeSelection.size >= 20 ->
                activeSelection
            else -> activeSelection.filterNot { it.id == memory.id } + grant
        }
        selectedJson = GroupPrivateMemories.encode(next)
    }

    Dialog(onDismissRequest = dismiss) {
        // `imePadding` lifts the card above the keyboard while searching.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding(),
            style = palette.card,
            contentPadding = PaddingValues(20.dp),
        ) {
            // Caps the dialog height; the list below takes the leftover space.
            Column(
                modifier = Modifier.heightIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "${member.name}的记忆共享",
                    color = palette.content,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!imeVisible) {
                    Text(
                        text = "勾选整条记忆（含细节），只供这位 TA 在「${group.title}」参考。" +
                            "TA 在群里说出的内容，其他伙伴也能看到。",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "在这个群使用",
                        color = palette.content,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while saving or while memories are still loading.
                    GlassSwitch(
                        checked = sharingEnabled,
                        onCheckedChange = { sharingEnabled = it },
                        enabled = !busy && memories != null,
                    )
                }

                // Input is cut to 80 characters on every change. Done hides the keyboard and
                // clears focus instead of moving focus on.
                GlassTextField(
                    value = search,
                    onValueChange = { search = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    placeholder = { Text("搜索记忆名称或细节") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                    }),
                )

                if (memories == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // Counts only active grants against the cap of 20, and adds notes when sharing
                    // is off or stale grants exist.
                    Text(
                        text = "已选择 ${activeSelection.size} / 20 条" +
                            (if (sharingEnabled) "" else " · 共享已关闭") +
                            (if (staleCount > 0) " · $staleCount 条待确认" else ""),
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }

                // `fill = false` lets a short list shrink, so the buttons stay just below it
                // rather than at the 620 dp limit.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (!memoryEnabled) {
                        item {
                            Text(
                                "记忆能力当前已关闭，勾选的记忆也不会读取；需在「TA能做的」中开启记忆。",
                                color = palette.contentSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The count is every loaded memory dropped by the companion-and-shareable
                    // filter, worked out as the difference of the two list sizes.
                    if (memories != null && memories.size > currentMemoryIds.size) {
                        item {
                            Text(
                                "有 ${memories.size - currentMemoryIds.size} 条格式异常，暂不能共享；可以先在记忆页整理。",
                                color = palette.contentSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Tells "nothing shareable at all" apart from "search found nothing" by
                    // checking the unfiltered shareable list.
                    if (memories != null && visible.isEmpty()) {
                        item {
                            Text(
                                text = if (currentMemoryIds.isEmpty()) {
                                    "这位 TA 还没有可共享的记忆。可以先在私聊的记忆页记下一些共同经历。"
                                } else {
                                    "没有找到这条记忆。"
                                },
                                color = palette.contentSecondary,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(vertical = 10.dp),
                            )
                        }
                    }
                    // Rows are keyed by memory id, so open and selected rows keep their identity
                    // when the search filter changes.
                    items(visible, key = { it.id }) { memory ->
                        val grant = selected[memory.id]
                        // A grant exists for this visible memory but its fingerprint no longer
                        // matches, meaning the memory was edited after it was granted.
                        val changed = grant != null && currentFingerprint[memory.id] != grant.fingerprint
                        // True only when a stored grant's fingerprint matches the memory's current
                        // one; a changed memory shows the add icon until ticked again.
                        val selectedHere = grant?.fingerprint == currentFingerprint[memory.id]
                        // An unselected row cannot be added once 20 grants are active; its button
                        // is disabled and its icon dimmed.
                        val full = !selectedHere && activeSelection.size >= 20
                        val isExpanded = expanded.contains(memory.id)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(palette.inputBackground, RoundedCornerShape(14.dp))
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Tapping the title area only opens or closes the details;
                                // selection happens through the icon button.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable(
                                            enabled = !busy,
                                            onClick = {
                                                expanded = if (isExpanded) {
                                                    expanded - memory.id
                                                } else {
                                                    expanded + memory.id
                                                }
                                            },
                                        ),
                                ) {
                                    Text(
                                        text = (if (isExpanded) "▼ " else "▶ ") + memory.name,
                                        color = palette.content,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // Only the detail count is needed here, remembered per
                                    // `details` value so decoding does not repeat on every
                                    // recomposition.
                                    val details = remember(memory.details) { MemoryDetails.decode(memory.details).size }
                                    // Summaries longer than 28 characters are cut: a 30-character
                                    // summary shows its first 28 followed by "…".
                                    Text(
                                        text = memoryTime(memory.updatedAt) + " · " +
                                            (if (memory.summary.length > 28) memory.summary.take(28) + "…" else memory.summary) +
                                            if (details > 0) " · ${details}条细节" else "",
                                        color = palette.contentSecondary,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Always enabled for a selected row so it can be removed, even
                                // when the cap is reached.
                                IconButton(
                                    onClick = { toggle(memory) },
                                    enabled = !busy && (selectedHere || !full),
                                    modifier = Modifier.size(32.dp),
                                ) {
                                    if (selectedHere) {
                                        Icon(
                                            imageVector = Icons.Default.Check,
                                            contentDescription = "已选中",
                                            tint = palette.accent,
                                            modifier = Modifier.size(19.dp),
                                        )
                                    } else {
                                        Icon(
                                            imageVector = Icons.Default.Add,
                                            contentDescription = "选择",
                                            tint = palette.content.copy(alpha = if (full) 0.35f else 0.75f),
                                            modifier = Modifier.size(19.dp),
                                        )
                                    }
                                }
                            }
                            // Decodes the details in full, without caching, only while the row is
                            // open, and numbers them from 1.
                            if (isExpanded) {
                                val details = MemoryDetails.decode(memory.details)
                                if (details.isEmpty()) {
                                    Text(
                                        "暂无细节",
                                        modifier = Modifier.padding(start = 4.dp),
                                        color = palette.contentSecondary,
                                        fontSize = 12.sp,
                                    )
                                } else {
                                    details.forEachIndexed { index: Int, detail: String ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(
                                                text = "${index + 1}. ",
                                                color = palette.content,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            Text(
                                                text = detail,
                                                color = palette.contentSecondary,
                                                fontSize = 12.sp,
                                                lineHeight = 17.sp,
                                                modifier = Modifier.weight(1f),
                                            )
                                        }
                                    }
                                }
                            }
                            // Warns that the old grant no longer counts; `toggle` on this row
                            // replaces it with a grant for the current content.
                            if (changed) {
                                Text(
                                    text = "这条记忆已修改，保存前需要重新勾选。",
                                    color = palette.error,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // Footer notes are the last list item, so they scroll with the memories
                    // instead of taking fixed space.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Repeats the stale count, which also covers grants for memories that
                            // are gone and so have no row.
                            if (staleCount > 0) {
                                Text(
                                    "有 $staleCount 条已修改、删除或不可用，不会继续共享。请查看当前内容后重新勾选。",
                                    color = palette.contentSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                            Text(
                                "回复时按话题取用整条记忆及其细节。未勾选、新增或修改后的内容不会自动带入。",
                                color = palette.contentSecondary,
                                fontSize = 11.sp,
                            )
                            Text(
                                "关闭后停止后续读取，已发进群里的内容仍保留。离群后授权清空；导入 Astra 备份后需重新设置。",
                                color = palette.contentSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                // Whatever error text the caller passes in is shown as it is, between the list and
                // the buttons.
                problem?.let {
                    Text(it, color = palette.error, fontSize = 12.sp)
                }

                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls `onDismiss` directly; the button's own disabled state covers the busy
                    // case.
                    TextButton(onClick = onDismiss, enabled = !busy) {
                        Text("取消", color = palette.content)
                    }
                    // With sharing off an empty list is sent no matter what is ticked, so saving
                    // while off discards every grant.
                    TextButton(
                        onClick = { onSave(sharingEnabled, if (sharingEnabled) activeSelection else emptyList()) },
                        enabled = canSave,
                    ) {
                        // The label turns to a progress text while the caller reports a save in
                        // progress.
                        Text(
                            text = if (busy) "正在保存…" else "保存",
                            color = if (canSave) palette.accentContent else palette.contentSecondary,
                        )
                    }
                }
            }
        }
    }
}

/** When a note was last changed, as the chat shows times. */
internal fun memoryTime(epochMillis: Long): String = Dates.chatStamp(epochMillis)
