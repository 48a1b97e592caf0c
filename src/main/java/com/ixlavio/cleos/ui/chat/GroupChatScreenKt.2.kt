/*
 * Renders the scrolling message list for a group chat and handles the outcome of choosing who to
 * call. GroupMessageListScreen builds a bottom-anchored, reversed LazyColumn that moves with the
 * drawer and closes the drawer or tray on tap. It fills the list through groupChatItems, which
 * gives every entry its own remembered menu and voice flags and hands all the shared state to
 * GroupChatItemContent. onCallIdsPicked closes the picker, then either starts the call through
 * beginCall or holds the chosen ids and asks for microphone access.
 */
package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.BubbleSpacing
import com.ixlavio.cleos.data.StickerBook
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassSurface
import kotlinx.coroutines.CoroutineScope

/**
 * With reverseLayout set, index 0 of newestFirst is drawn at the bottom, so that list must be
 * ordered newest first. The top and bottom insets get an extra 12dp and 36dp. For example, top =
 * 56dp gives 68dp of top padding.
 */
@Composable
private fun GroupMessageListScreen(drawerHeightPx: Int, drawerProgress: State<Float>, drawerOpen: MutableState<Boolean>, trayOpen: MutableState<Boolean>, top: Dp, bottom: Dp, list: LazyListState, rows: State<List<GroupMessageEntity>>, palette: GlassPalette, newestFirst: List<GroupListEntry>, groupId: Long, generation: State<Long>, progress: State<Float>, settings: State<AppSettings>, scope: CoroutineScope, live: State<Boolean>, bubbleWidth: Float, members: State<List<Long>>, playback: GroupPlayback, stickerBook: StickerBook, chatType: ChatType, onOpenImage: (String) -> Unit, toolMessageId: MutableState<Long?>, busy: Boolean, availableMembers: Set<Long>, latestReplyTurn: Long?, latestUserId: Long, c: AppContainer, messageMenu: Function7<*, *, *, *, *, *, *, *>, problem: MutableState<String?>) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            // The list slides up together with the drawer as it opens.
            .graphicsLayer { translationY = -drawerHeightPx * drawerProgress.value }
            .pointerInput(drawerOpen.value, trayOpen.value) {
                // A tap on the list dismisses an open drawer or tray.
                if (drawerOpen.value || trayOpen.value) {
                    // pointerInput is keyed on both flags, so the block restarts whenever either
                    // one changes. Once both are false, no tap detector is installed and taps
                    // reach the bubbles normally.
                    detectTapGestures {
                        drawerOpen.value = false
                        trayOpen.value = false
                    }
                }
            },
        state = list,
        contentPadding = PaddingValues(start = 14.dp, top = top + 12.dp, end = 14.dp, bottom = bottom + 36.dp),
        reverseLayout = true,
        verticalArrangement = Arrangement.spacedBy(BubbleSpacing.normalized(settings.value.messageSpacing).dp, Alignment.Bottom),
    ) {
        // Every argument is passed through unchanged. The item builder reads the State wrappers
        // itself, so changes recompose the items rather than this whole screen.
        groupChatItems(newestFirst, rows, palette, groupId, generation, progress, settings, scope, list, live, bubbleWidth, members, playback, stickerBook, chatType, onOpenImage, toolMessageId, busy, availableMembers, latestReplyTurn, latestUserId, c, messageMenu, problem)
    }
}

/**
 * Emits the list items into the LazyColumn. The optional hint card comes first and is followed by
 * one item per entry.
 */
private fun LazyListScope.groupChatItems(newestFirst: List<GroupListEntry>, rows: State<List<GroupMessageEntity>>, palette: GlassPalette, groupId: Long, generation: State<Long>, progress: State<Float>, settings: State<AppSettings>, scope: CoroutineScope, list: LazyListState, live: State<Boolean>, bubbleWidth: Float, members: State<List<Long>>, playback: GroupPlayback, stickerBook: StickerBook, chatType: ChatType, onOpenImage: (String) -> Unit, toolMessageId: MutableState<Long?>, busy: Boolean, availableMembers: Set<Long>, latestReplyTurn: Long?, latestUserId: Long, c: AppContainer, messageMenu: Function7<*, *, *, *, *, *, *, *>, problem: MutableState<String?>) {
    // The hint depends on rows, not on newestFirst, so it can appear alongside entries if the two
    // lists disagree. As the first item, it sits at the bottom of the reversed list.
    if (rows.value.isEmpty()) item {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Text("大家都在这里了。说句话，或点 + 选择要点名的伙伴。", color = palette.contentSecondary, fontSize = 14.sp)
        }
    }
    // Every entry is keyed by its group, the current generation and its own
    // key, so item identity stays stable while rows are inserted around it.
    itemsIndexed(newestFirst, key = { _, entry -> "$groupId:${generation.value}:${entry.key}" }) { index, entry ->
        var menuOpen by remember { mutableStateOf(false) }
        // These flags are remembered per item key. Because the key includes generation, bumping
        // generation from 3 to 4 gives every entry a new key, and every open menu or expanded
        // voice bubble resets to false.
        var voiceExpanded by remember { mutableStateOf(false) }
        // The flags are hoisted as value-and-setter pairs, so GroupChatItemContent can change them
        // without owning the state.
        com.ixlavio.cleos.ui.chat.GroupChatItemContent(index, entry, newestFirst, rows, palette, groupId, generation, progress, settings, scope, list, live, bubbleWidth, members, playback, stickerBook, chatType, onOpenImage, toolMessageId, busy, availableMembers, latestReplyTurn, latestUserId, c, messageMenu, problem, menuOpen, { menuOpen = it }, voiceExpanded, { voiceExpanded = it })
    }
}

/**
 * Runs with the member ids chosen in the call picker. It either begins the call now or defers it
 * until the microphone permission is granted.
 */
private fun onCallIdsPicked(context: Context, callPermission: ManagedActivityResultLauncher<String, Boolean>, callPicker: MutableState<Boolean>, callIds: MutableState<List<Long>>, group: State<ChatGroupEntity?>, callCreatedAt: androidx.compose.runtime.MutableLongState, playback: GroupPlayback, c: AppContainer, groupId: Long, problem: MutableState<String?>, ids: List<Long>) {
    // The picker is closed before the permission check, so it is dismissed whether or not a
    // permission prompt follows.
    callPicker.value = false
    // The call needs the microphone: without the permission, keep the picked
    // ids and ask for it first; otherwise start the call right away.
    val hasMic = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // The launcher only carries the permission string, so the ids and the group's creation time
    // are parked in state for later use. If no group is loaded, 0L is used as the creation time in
    // both branches.
    if (!hasMic) { callIds.value = ids; callCreatedAt.longValue = group.value?.createdAt ?: 0L; callPermission.launch(android.Manifest.permission.RECORD_AUDIO) }
    else beginCall(playback, c, groupId, problem, ids, group.value?.createdAt ?: 0L)
}
