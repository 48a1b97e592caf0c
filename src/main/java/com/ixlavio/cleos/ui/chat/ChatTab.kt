package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MessageQuotes
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.rememberBackdrop
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.topBarHeight
import com.ixlavio.cleos.ui.settings.SettingsPage
import com.ixlavio.cleos.glass.GlassIconButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The chat tab: the current conversation with the current companion, newest at the bottom, the live
 * reply and its activity, and the composer. [bottomPadding] keeps the composer above the tab bar.
 */
@Composable
fun ChatTab(
    bottomPadding: Dp,
    onOpenSettings: () -> Unit,
    onOpenSettingsPage: (SettingsPage) -> Unit,
    onOpenConversations: () -> Unit,
    onOpenFeed: () -> Unit,
    onOpenImage: (String) -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
) {
    val c = appContainer()
    val vm = appViewModel { ChatViewModel(it) }
    val state by vm.state.collectAsStateWithLifecycle()
    val palette = LocalGlassPalette.current
    var text by rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val rows = remember(state.messages, state.streaming, state.summarizedThrough, state.avatarEachMessage) {
        buildRows(state.messages, state.summarizedThrough, state.avatarEachMessage, live = state.streaming)
    }
    // The conversation on screen gets no notifications while the tab is resumed.
    LifecycleResumeEffect(state.conversationId) {
        c.chatOnScreen = state.conversationId
        ChatTabPauseDispose(this, state.conversationId, c)
    }
    DisposableEffect(Unit) { ChatTabImmersiveDispose(onImmersiveChange) }
    // A new row at the bottom (or a running reply) brings the list back to it.
    LaunchedEffect(rows.firstOrNull()?.key, state.jumping) { if (rows.isNotEmpty()) listState.animateScrollToItem(0) }

    val faces = if (state.chatAvatars) Faces(
        Face(state.aiAvatar, state.aiAvatarEmoji ?: avatarLetter(state.aiName, "TA")),
        Face(state.userAvatar, avatarLetter(state.userName, "我")),
    ) else null
    CompositionLocalProvider(LocalChatType provides ChatType(state.chatTextSize), LocalFaces provides faces) {
        GlassPage(topBar = { backdrop ->
            GlassTopBar(
                title = state.aiName.ifBlank { "聊天" },
                backdrop = backdrop,
                subtitle = when {
                    !state.ready -> null
                    !state.hasKey -> "还没有填 API 密钥"
                    state.replying -> "对方正在输入…"
                    else -> null
                },
                leading = { GlassIconButton(Icons.Rounded.Forum, "对话记录", onOpenConversations, backdrop) },
                trailing = {
                    GlassIconButton(Icons.Rounded.DynamicFeed, "朋友圈", onOpenFeed, backdrop)
                    Spacer(Modifier.width(10.dp))
                    GlassIconButton(Icons.Rounded.Settings, "设置", onOpenSettings, backdrop)
                },
            )
        }) {
            Column(Modifier.fillMaxSize().padding(bottom = bottomPadding)) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().fadeUnderTopBar(statusTop + topBarHeight),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(start = 12.dp, top = statusTop + topBarHeight + 10.dp, end = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(rows, key = { it.key }) { row -> ChatRowContent(row, state, vm, onOpenImage) }
                }
                val quote = vm.quoting
                ChatComposer(
                    backdrop = LocalWallpaperBackdrop.current ?: rememberBackdrop(),
                    type = LocalChatType.current,
                    text = text,
                    onTextChange = { text = it; vm.typing(it.isNotEmpty()) },
                    focus = focus,
                    action = when {
                        state.replying && text.isBlank() -> ChatComposerAction.Stop
                        else -> ChatComposerAction.Send
                    },
                    onAction = {
                        if (state.replying && text.isBlank()) vm.stop()
                        else if (text.isNotBlank()) { vm.send(text.trim()); text = ""; vm.typing(false) }
                    },
                    onLeading = {},
                    onDrawer = {},
                    leadingEnabled = false,
                    drawerEnabled = false,
                    fieldEnabled = state.ready,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
                        .onFocusChanged { onImmersiveChange(it.hasFocus) },
                    header = {
                        if (quote != null) Text("回复：" + quote.text.take(40), color = palette.contentSecondary, fontSize = 12.sp,
                            maxLines = 1, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
                    },
                )
            }
        }
    }
}

/** One row of the chat list. */
@Composable
private fun ChatRowContent(row: ChatRow, state: ChatUiState, vm: ChatViewModel, onOpenImage: (String) -> Unit) {
    val palette = LocalGlassPalette.current
    val c = appContainer()
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    when (row) {
        is ChatRow.Message -> {
            val m = row.message
            val user = m.role == "user"
            val quote = remember(m.quote) { MessageQuotes.decode(m.quote) }
            MessageBubble(
                m,
                if (user) state.userAvatar else state.aiAvatar,
                if (user) avatarLetter(state.userName, "我") else state.aiAvatarEmoji ?: avatarLetter(state.aiName, "TA"),
                row.showFace,
                row.isLast && !state.replying,
                {},
                { vm.delete(m.id) },
                onOpenImage,
                m.id in state.transcribing,
                settings?.expandVoiceText == true,
                null,
                {},
                { vm.transcribe(m) },
                { vm.regenerate(m) },
                quote?.let { (if (it.role == "user") state.userName.ifBlank { "我" } else state.aiName) + "：" + it.text.take(40) },
                null,
                {},
                { vm.quote(m) },
                false,
                {},
                {},
                {},
                {},
                null,
                null,
                !state.replying,
                settings?.showTokenUsage == true,
                null,
                {},
                if (user) state.userName.ifBlank { "我" } else state.aiName,
            )
        }
        is ChatRow.Live -> Box(Modifier.padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)) {
            ChatBubbleSurface(com.ixlavio.cleos.data.BubbleDecoration(), false, 12, 8) { ink ->
                Text(row.reply.text.ifEmpty { "…" }, color = ink, style = LocalChatType.current.body)
            }
        }
        is ChatRow.Activity -> Box(Modifier.fillMaxWidth().padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)) {
            ActivityCard(row.events, row.live, row.key, bubbleMaxWidth(), onOpenCall = {}, onLongClick = {},
                thinking = row.live && state.streaming?.thinking == true)
        }
        is ChatRow.Stamp -> Text(STAMP.format(Date(row.at)), color = palette.contentTertiary, fontSize = 12.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        is ChatRow.Woke -> Text("唤醒 · " + STAMP.format(Date(row.at)), color = palette.contentTertiary, fontSize = 12.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        ChatRow.RecapMark -> Text("以上内容已整理成回顾", color = palette.contentTertiary, fontSize = 12.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

private val STAMP = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

private class ChatTabPauseDispose(
                    private val scope: LifecycleResumePauseEffectScope,
                    private val shown: Long?,
                    private val container: AppContainer,
                ) : LifecyclePauseOrDisposeEffectResult {
                    override fun runPauseOrOnDisposeEffect() {
                        // Clears the on-screen chat only if it is still this one, so a chat shown
                        // later stays set.
                        if (shown != null && container.chatOnScreen == shown) container.chatOnScreen = null
                    }
                }

/**
 * This disposal result always switches immersive mode off when the effect is disposed.
 */
private class ChatTabImmersiveDispose(
        private val onImmersiveChange: (Boolean) -> Unit,
    ) : DisposableEffectResult {
        override fun dispose() {
            onImmersiveChange(false)   // leave immersive mode
        }
    }
