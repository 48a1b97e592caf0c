/*
 * Compose UI for a group's shared note book: a searchable list of notes, a create/edit dialog that
 * can be seeded from a chat message, a delete confirmation, and the long-press menu for a group
 * message. Every piece only renders the state it is given (notes, busy, problem) and reports user
 * actions through callbacks. Saving, deleting and limit checks on stored data happen in the
 * caller. The busy flag disables changes while a reply round is running. The UI enforces caps of
 * 100 notes, 60-character titles, 2000-character content and 80-character searches.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.ixlavio.cleos.ai.GroupCallRules
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

import com.ixlavio.cleos.ui.common.GlassTextField

import kotlinx.coroutines.launch

/**
 * Lists the notes and filters them locally; source messages come in as a map from message id, so
 * each row looks up its own origin.
 */
@Composable
fun GroupMemoriesDialog(notes: List<GroupMemoryEntity>, sources: Map<Long, GroupMessageEntity>, busy: Boolean, problem: String?, search: String, onSearch: (String) -> Unit, onDismiss: () -> Unit, onNew: () -> Unit, onEdit: (GroupMemoryEntity) -> Unit, onDelete: (GroupMemoryEntity) -> Unit, onSource: (GroupMessageEntity) -> Unit) {
    val palette = LocalGlassPalette.current
    // Matching ignores case on title or content, so searching "abc" finds a title "ABC day"; a
    // blank or whitespace-only search keeps every note.
    val visible = notes.filter { search.isBlank() || it.title.contains(search, true) || it.content.contains(search, true) }
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Column(Modifier.heightIn(max = 570.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("群内小本本", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("只在这个群使用，新加入的伙伴也能看到。长按已发送的消息可以记下；回复时按话题选取相关记录。", color = palette.contentSecondary, fontSize = 12.sp)
                // The caller owns the search text; input is cut to 80 characters before it is
                // passed up.
                GlassTextField(search, { onSearch(it.take(80)) }, Modifier.fillMaxWidth(), singleLine = true)
                // The counter uses the full note list, not the filtered one, so it shows progress
                // toward the 100-note cap even while searching.
                Text(notes.size.toString() + " / 100 条" + if (busy) " · 等这轮回复结束再整理" else "", color = palette.contentSecondary, fontSize = 12.sp)
                // With weight and fill = false, the list takes only the space it needs inside the
                // 570dp column, so the buttons below stay on screen when the list is long.
                LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The empty message depends on whether a search is active: no notes at all
                    // versus no matches.
                    if (visible.isEmpty()) item { Text(if (search.isBlank()) "还没有记下什么。约定、共同经历和玩笑，都可以放在这里。" else "没有找到这条记录。", color = palette.contentSecondary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 12.dp)) }
                    // Rows are keyed by note id, so rows keep their identity as filtering adds and
                    // removes items.
                    items(visible, key = { it.id }) { note -> GroupMemoryItem(note, palette, sources, onEdit, busy, onSource, onDelete) }
                }
                if (problem != null) Text(problem, color = palette.error, fontSize = 12.sp)
                // Adding is blocked at 100 notes or while busy; closing is always allowed.
                Row(Modifier.align(Alignment.End)) { TextButton(onClick = onDismiss) { Text("关闭", color = palette.content) }; TextButton(onClick = onNew, enabled = !busy && notes.size < 100) { Text("记一条", color = palette.accentContent) } }
            }
        }
    }
}

/**
 * A null note means a new note, optionally prefilled from source. onSave receives the title and
 * content exactly as typed.
 */
@Composable
fun EditGroupMemoryDialog(note: GroupMemoryEntity?, source: GroupMessageEntity?, busy: Boolean, problem: String?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    val palette = LocalGlassPalette.current
    // State is keyed on both ids, so opening the dialog for another note or message resets the
    // fields instead of keeping old text.
    var title by rememberSaveable(note?.id, source?.id) { mutableStateOf(note?.title.orEmpty()) }
    // An existing note keeps its own content; otherwise the source message is cut to 2000
    // characters, so a 2500-character message starts as its first 2000.
    var content by rememberSaveable(note?.id, source?.id) { mutableStateOf(note?.content ?: source?.content.orEmpty().take(2000)) }
    // Tapping outside is ignored while busy, so a save in progress cannot be left behind by
    // closing the dialog.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        GlassSurface(Modifier.fillMaxWidth().imePadding(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Column(Modifier.heightIn(max = 550.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (note == null) "记到群里" else "修改群内记录", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("整理后保存，只有本群的伙伴会读到；不会写进各自的私人记忆。", color = palette.contentSecondary, fontSize = 12.sp)
                // The truncation hint appears only when creating from a source longer than 2000
                // characters; a "user" role reads as the user's own message, any other role uses
                // speakerName.
                if (source != null) Text("来自" + (if (source.role == "user") "你的" else source.speakerName + "的") + "群消息" + if (note == null && source.content.length > 2000) " · 已取前 2000 字，请整理" else "", color = palette.contentSecondary, fontSize = 12.sp)
                GlassTextField(title, { title = it.take(60) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true)
                GlassTextField(content, { content = it.take(2000) }, Modifier.fillMaxWidth(), enabled = !busy, minLines = 3, maxLines = 8)
                Text(content.length.toString() + " / 2000 字", color = palette.contentSecondary, fontSize = 11.sp)
                if (problem != null) Text(problem, color = palette.error, fontSize = 12.sp)
                // Save needs a title and content that are both not blank, so text made only of
                // spaces cannot be saved.
                Row(Modifier.align(Alignment.End)) { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消", color = palette.content) }; TextButton(onClick = { onSave(title, content) }, enabled = !busy && title.isNotBlank() && content.isNotBlank()) { Text(if (busy) "正在保存…" else "保存记录", color = palette.accentContent) } }
            }
        }
    }
}

@Composable
fun GroupMessageActionsMenu(row: GroupMessageEntity, expanded: Boolean, canRemember: Boolean, canDelete: Boolean, onDismiss: () -> Unit, onSelect: (String) -> Unit, onRemember: () -> Unit, onDeleteSingle: () -> Unit, onDeleteRound: () -> Unit, onTranslate: (() -> Unit)? = null, voiceTextAction: MessageMenuAction? = null) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // For user rows the text comes from GroupCallRules.userText and falls back to the raw content.
    // For other rows the spoken and unfinished parts from groupCallWords are joined by a newline,
    // with blank parts dropped; raw content is used if that returns null.
    val groupCallText = if (row.role == "user") GroupCallRules.userText(row.content) ?: row.content else groupCallWords(row.content)?.let { words -> listOf(words.spoken, words.unfinished).filter { it.isNotBlank() }.joinToString("\n") } ?: row.content
    // The result of StickerText.plain is what copy, select and the blank check below work on.
    val selectableText = StickerText.plain(groupCallText)
    // Menu order: voice action, then text actions, then remember, then delete.
    val actions = buildList {
        voiceTextAction?.let { add(it) }
        // Copy, select and translate appear only when there is visible text left to act on.
        if (selectableText.isNotBlank()) {
            // The clipboard write runs in the coroutine scope remembered by this composable.
            add(MessageMenuAction("复制") { scope.launch { copyMessage(clipboard, selectableText) } })
            add(MessageMenuAction("选择文字") { onSelect(selectableText) })
            if (onTranslate != null) add(MessageMenuAction("翻译", onTranslate))
        }
        if (canRemember) add(MessageMenuAction("记到群里", onRemember))
        if (canDelete) {
            // Single-message delete is offered only for assistant rows; whole-round delete is
            // offered for any row that can be deleted.
            if (row.role == "assistant") add(MessageMenuAction("删除", onDeleteSingle))
            add(MessageMenuAction("删除这一轮", onDeleteRound))
        }
    }
    // When no action applies, no menu is shown at all.
    if (actions.isNotEmpty()) MessageActionMenu(expanded, onDismiss, actions, null) {}
}

@Composable
fun DeleteGroupMemoryDialog(note: GroupMemoryEntity, busy: Boolean, problem: String?, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val palette = LocalGlassPalette.current
    // Like the edit dialog, this ignores outside taps while busy; the parent still decides when to
    // close it after onDelete.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("删除这条群内记录？", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(note.title, color = palette.content)
                Text("原来的聊天消息会保留，之后的回复不再读取这条小本本记录。", color = palette.contentSecondary, fontSize = 13.sp)
                if (problem != null) Text(problem, color = palette.error, fontSize = 12.sp)
                Row(Modifier.align(Alignment.End)) { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消", color = palette.content) }; TextButton(onClick = onDelete, enabled = !busy) { Text("删除记录", color = palette.error) } }
            }
        }
    }
}

@Composable
private fun GroupMemoryItem(note: GroupMemoryEntity, palette: GlassPalette, sources: Map<Long, GroupMessageEntity>, onEdit: (GroupMemoryEntity) -> Unit, busy: Boolean, onSource: (GroupMessageEntity) -> Unit, onDelete: (GroupMemoryEntity) -> Unit) {
    // A source is shown only if the note has a sourceMessageId and the map has that message; a
    // source message that was deleted simply hides the button.
    val source = note.sourceMessageId?.let { sources[it] }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(note.title, color = palette.content, fontWeight = FontWeight.SemiBold)
        Text(note.content, color = palette.content, fontSize = 14.sp)
        Text(memoryTime(note.updatedAt), color = palette.contentSecondary, fontSize = 12.sp)
        Row {
            // Opening the source stays enabled while busy, since it changes nothing; edit and
            // delete do not.
            if (source != null) TextButton(onClick = { onSource(source) }) { Text("原消息", color = palette.accentContent) }
            TextButton(onClick = { onEdit(note) }, enabled = !busy) { Text("编辑", color = palette.accentContent) }
            TextButton(onClick = { onDelete(note) }, enabled = !busy) { Text("删除", color = palette.error) }
        }
    }
}
