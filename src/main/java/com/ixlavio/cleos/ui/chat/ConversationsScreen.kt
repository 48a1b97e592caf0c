/*
 * Shows one screen with two tabs, picked by two chips: the current companion's private
 * conversations and the group chats. The companion, the settings and the database stream in as
 * Compose state, and the current companion decides which conversation query is observed. Taps and
 * dialogs call back into the chat service: starting and switching conversations, deleting one, and
 * creating or deleting groups. Dialog visibility and error text live in local state, and only the
 * tab choice is kept with rememberSaveable.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.topBarHeight
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.settings.Chip
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
fun ConversationsScreen(onBack: () -> Unit, onSearch: () -> Unit, onGroup: (Long) -> Unit) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    // Remembered once so collection is not rebuilt on every recomposition. It stays null until the
    // first emission, and until then the title falls back to the generic one.
    val ta by remember { c.companions.current }.collectAsStateWithLifecycle(initialValue = null)
    // Keyed on the companion id, so switching companion builds a new query. With no companion the
    // list is empty rather than holding rows from before.
    val conversations by remember(ta?.id) {
        ta?.let { c.db.conversations().observeFor(it.id) } ?: flowOf(emptyList())
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // The active conversation id does two jobs: it bolds that row, and it blocks the long-press
    // delete on it.
    val current by remember { c.settings.currentConversation }.collectAsStateWithLifecycle(initialValue = null)
    var confirm by remember { mutableStateOf<ConversationEntity?>(null) }
    val groups by remember { c.db.groups().observeGroups() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val currentGroup by c.settings.currentGroup.collectAsStateWithLifecycle(initialValue = null)
    val tas by c.companions.all.collectAsStateWithLifecycle(initialValue = emptyList())
    // Saved across configuration changes, so a rotated screen stays on the same tab.
    var groupTab by rememberSaveable { mutableStateOf(false) }
    var newGroup by remember { mutableStateOf(false) }
    var confirmGroup by remember { mutableStateOf<ChatGroupEntity?>(null) }
    // True while createGroup runs. The dialog's cancel is ignored during that time, so it can't be
    // closed partway through.
    var creating by remember { mutableStateOf(false) }
    // Error text from creating or deleting a group. It shows inside NewGroupDialog while that
    // dialog is open, and at the top of the group list otherwise.
    var groupProblem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Inset heights feed both the list padding and the fade offset, so rows start below the status
    // bar plus the top bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    GlassPage(
        topBar = { backdrop ->
        GlassTopBar(
            title = if (groupTab) "大家的群聊" else ta?.name?.takeIf { it.isNotBlank() }?.let { "和${it}的对话" } ?: "对话记录",
            backdrop = backdrop,
            subtitle = "长按可以删除",
            leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop) },
            trailing = {
                if (!groupTab) GlassIconButton(Icons.Rounded.Search, "查找聊天记录", onSearch, backdrop)
                Spacer(Modifier.width(10.dp))
                GlassIconButton(Icons.Rounded.AddComment, if (groupTab) "新建群聊" else "新对话", {
                    // Clears a leftover error before the dialog opens, so the new dialog starts
                    // clean.
                    if (groupTab) {
                        groupProblem = null
                        newGroup = true
                    } else {
                        // Runs in the app scope so it survives leaving this screen.
                        ta?.let { c.appScope.launch { c.chat.startNewConversation(it.id) } }
                        // Navigates back at once, without waiting for the launched call to finish.
                        onBack()
                    }
                }, backdrop)
            },
        )
        },
    ) {
    // The fade offset matches the top content padding, so rows fade only where the glass top bar
    // covers them.
    LazyColumn(
        modifier = Modifier.fillMaxSize().fadeUnderTopBar(statusTop + topBarHeight),
        contentPadding = PaddingValues(start = 14.dp, top = statusTop + topBarHeight + 10.dp, end = 14.dp, bottom = navBottom + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed key keeps the chip row as the first item in both tabs.
        item(key = "conversation-tabs") {
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Chip("私聊", !groupTab) { groupTab = false }
                Chip("群聊", groupTab) { groupTab = true }
            }
        }
        if (groupTab) {
            // Shown inline only while the create dialog is closed, for example after a failed
            // group delete.
            groupProblem?.takeIf { !newGroup }?.let { item { Text(it, color = palette.error) } }
            // The hint is an extra item, and items() then adds no rows for the empty list.
            if (groups.isEmpty()) item { Text("还没有群聊。点右上角，选几位 TA 一起聊聊。", modifier = Modifier.padding(16.dp), color = palette.contentSecondary) }
            // The keys carry a "group-" prefix, so they stay distinct from the fixed tab key.
            items(groups, key = { "group-${it.id}" }) { g ->
                val members by remember(g.id) { c.db.groups().observeMembers(g.id) }.collectAsStateWithLifecycle(initialValue = emptyList())
                Column(
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(onClick = { onGroup(g.id) }, onLongClick = { confirmGroup = g })
                        .padding(16.dp),
                ) {
                    Text(
                        g.title,
                        fontSize = 16.sp,
                        fontWeight = if (g.id == currentGroup) FontWeight.Bold else FontWeight.Normal,
                        color = palette.content,
                    )
                    Text("${members.size} 位成员", modifier = Modifier.padding(top = 12.dp), color = palette.contentSecondary)
                }
            }
        } else {
            // A long press on the active conversation does nothing, so only conversations that are
            // not current can reach the delete dialog.
            items(conversations, key = { it.id }) { conv ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = { c.chat.switchConversation(conv.id, onBack = onBack) },
                            onLongClick = { if (conv.id != current) confirm = conv },
                        )
                        .padding(16.dp),
                ) {
                    Text(
                        conv.title,
                        fontSize = 16.sp,
                        fontWeight = if (conv.id == current) FontWeight.Bold else FontWeight.Normal,
                        color = palette.content,
                    )
                    Text("${conv.messageCount} 条消息", modifier = Modifier.padding(top = 12.dp), color = palette.contentSecondary)
                }
            }
        }
    }
    }

    // The dialog gets the creating flag and the current error, so it can show progress and failure
    // while it stays open.
    if (newGroup) NewGroupDialog(tas, creating, groupProblem, onCancel = { if (!creating) newGroup = false }, onCreate = { title, ids ->
        scope.launch {
            // Marks the work as running and clears the old error before the suspend call.
            creating = true
            groupProblem = null
            try {
                // On success the dialog closes and the screen moves to the new group by its
                // returned id.
                val id = c.chat.createGroup(title, ids)
                newGroup = false
                onGroup(id)
            } catch (e: Exception) {
                // The dialog stays open with the exception message. That message can be null, and
                // then no text is shown.
                groupProblem = e.message
            } finally {
                // Runs on both success and failure, so cancel works again afterwards.
                creating = false
            }
        }
    })
    // The title is read before the dialog is built, and the group is deleted by its id.
    confirmGroup?.let { g ->
        val title = g.title
        DeleteGroupDialog(title, { confirmGroup = null }, {
            scope.launch {
                try {
                    // confirmGroup is cleared only after the delete succeeds. On failure the
                    // dialog stays and the message goes to groupProblem, which shows in the list
                    // once it is visible.
                    c.chat.deleteGroup(g.id)
                    confirmGroup = null
                } catch (e: Exception) {
                    groupProblem = e.message
                }
            }
        })
    }

    // The confirm button clears the dialog state first. It then calls deleteConversation directly,
    // not inside a launched coroutine.
    confirm?.let { conv ->
        GlassAlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { confirm = null; c.chat.deleteConversation(conv.id) }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
            title = { Text("删除这段对话？") },
            text = { Text("「${conv.title}」里的消息会一起删掉，删了找不回来。") },
        )
    }
}
