package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.ixlavio.cleos.ai.GroupPhotoRules
import com.ixlavio.cleos.ai.ChatRepository
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageQuote
import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.Job
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.ixlavio.cleos.data.InteractiveCards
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
import com.ixlavio.cleos.ui.letters.InstantLetterDialog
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
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val appSettings = c.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    val companions = c.companions.all.collectAsStateWithLifecycle(initialValue = emptyList())
    val palette = LocalGlassPalette.current
    val input = rememberSaveable(saver = ConversationDraftState.Saver) { ConversationDraftState() }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val playScope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val snack = remember { SnackbarHostState() }
    val players = remember { arrayOfNulls<MediaPlayer>(1) }
    val preparing = remember { arrayOfNulls<Job>(1) }
    val playing = remember { mutableStateOf<String?>(null) }
    val voiceHint = remember { mutableStateOf<String?>(null) }
    val askRead = remember { mutableStateOf(false) }
    val flashed = remember { mutableStateOf<Long?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    val deletingSelected = remember { mutableStateOf(emptySet<Long>()) }
    val savingFavorite = remember { mutableStateOf(false) }
    val editingMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val beforeEditInput = remember { mutableStateOf("") }
    val editSaving = remember { mutableStateOf(false) }
    val editProblem = remember { mutableStateOf<String?>(null) }
    val versionPicker = remember { mutableStateOf<Long?>(null) }
    val openAlbumQuote = remember { mutableStateOf<MessageQuote?>(null) }
    val letterLaunch = remember { mutableStateOf<LetterLaunch?>(null) }
    val readingTool = remember { mutableStateOf<Long?>(null) }
    val pinnedOpen = remember { mutableStateOf(false) }
    var switcherOpen by remember { mutableStateOf(false) }
    var titleAnchor by remember { mutableStateOf(Rect.Zero) }
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val rows = remember(state.messages, state.streaming, state.summarizedThrough, state.avatarEachMessage) {
        buildRows(state.messages, state.summarizedThrough, state.avatarEachMessage, live = state.streaming)
    }
    val messageVersions = remember(state.versions, state.messages) { livingVersions(state.versions, state.messages) }
    val letterMap by produceState(emptyMap<Long, LetterEntity>(), state.messages) {
        value = state.messages.mapNotNull { it.letterId }.distinct().mapNotNull { c.db.letters().get(it) }.associateBy { it.id }
    }
    LaunchedEffect(voiceHint.value) {
        voiceHint.value?.let { snack.showSnackbar(it) }
        voiceHint.value = null
    }
    LaunchedEffect(editProblem.value) {
        editProblem.value?.let { snack.showSnackbar(it) }
        editProblem.value = null
    }
    // A letter with an id opens in the letters; one without is the user's new instant letter, on the chat tab.
    LaunchedEffect(letterLaunch.value) {
        letterLaunch.value?.id?.let { c.openLetter(it); letterLaunch.value = null }
    }
    val trayOpen = remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecorder() }
    DisposableEffect(Unit) { ChatTabRecorderDispose(recorder, vm, preparing, players, playing) }
    // Hold to talk while the field is empty; the clip is sent, transcribed and answered.
    val recording = rememberGroupRecording(state.conversationId, 0L,
        state.ready && state.conversationId != 0L && editingMessage.value == null && input.text.isBlank(),
        appSettings.value.voiceBaseUrl.isNotBlank() && appSettings.value.voiceModel.isNotBlank(),
        { stopPlaying(preparing, players, playing) }, vm::sendVoice, recorder, "voice_chat_${state.conversationId}_",
    ) { voiceHint.value = it }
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
    val pats = chatPats(vm, state)
    val listening = chatListening(c, state, appSettings.value.taPhones)
    CompositionLocalProvider(LocalChatType provides ChatType(state.chatTextSize), LocalFaces provides faces, LocalPat provides pats) {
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
                modifier = Modifier.onGloballyPositioned { titleAnchor = it.boundsInRoot() },
                onTitleClick = { switcherOpen = true },
                leading = { GlassIconButton(Icons.Rounded.Forum, "对话记录", onOpenConversations, backdrop) },
                trailing = {
                    ChatMusicIsland(listening, backdrop)
                    GlassIconButton(Icons.Rounded.PushPin, "固定卡片墙", { pinnedOpen.value = true }, backdrop)
                    GlassIconButton(Icons.Rounded.DynamicFeed, "朋友圈", onOpenFeed, backdrop)
                    GlassIconButton(Icons.Rounded.Settings, "设置", onOpenSettings, backdrop)
                },
            )
            CompanionSwitcher(switcherOpen, titleAnchor, backdrop, companions.value, state.companionId,
                onDismiss = { switcherOpen = false },
                onSwitch = { switcherOpen = false; vm.switchTo(it) },
                onAdd = { switcherOpen = false; scope.launch { c.companions.add(); onOpenSettingsPage(SettingsPage.Ta) } })
        }) {
            Column(Modifier.fillMaxSize().padding(bottom = bottomPadding)) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().fadeUnderTopBar(statusTop + topBarHeight),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(start = 12.dp, top = statusTop + topBarHeight + 10.dp, end = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(rows, key = { it.key }) { row ->
                        if (row is ChatRow.Message) ChatSelectionRow(
                            selecting.value, row.message.id in selected.value, row.message.content.take(40),
                            MessageTapAction(row.message, selecting, selected, readingTool),
                        ) {
                            if (row.message.role == InteractiveCards.MESSAGE_ROLE) ChatCardContent(row.message, vm, state)
                            else if (row.message.role == "tool") ChatToolRow(row, selected, selecting, onOpenImage, readingTool)
                            else ChatMessageContent(
                                row.message, row, letterMap, messageVersions, beforeEditInput, input, drawerOpen,
                                remember(row.message.quote) { MessageQuotes.decode(row.message.quote) }, null, vm, uiState,
                                onOpenImage, preparing, players, playScope, appSettings, c, openAlbumQuote, rows, scope,
                                listState, keyboard, context, companions, selecting, selected, focusManager, editingMessage,
                                versionPicker, editSaving, editProblem, playing, flashed, voiceHint, deletingSelected, focus,
                                askRead, savingFavorite, letterLaunch,
                            )
                        } else ChatRowContent(row, state, OpenToolDetail(readingTool), AnswerAskHandler(vm)) { ids -> selected.value = ids; selecting.value = true }
                    }
                }
                SnackbarHost(snack, Modifier.fillMaxWidth())
                ChatListeningBar(c, listening, state.aiName)
                val quote = vm.quoting
                val editing = editingMessage.value
                val pickPictures = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(GroupPhotoRules.MAX_IMAGES)) { vm.attach(it) }
                val pictures = vm.attached
                if (trayOpen.value && !selecting.value) ChatComposerTray(editing == null,
                    { trayOpen.value = false; pickPictures.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    { trayOpen.value = false; vm.requestLetter() },
                    { trayOpen.value = false; letterLaunch.value = LetterLaunch(state.companionId, state.conversationId) },
                    Modifier.padding(horizontal = 10.dp))
                if (selecting.value) Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    val targets = state.messages.filter { it.id in selected.value }
                    val done = { selecting.value = false; selected.value = emptySet() }
                    TextButton(done) { Text("取消") }
                    TextButton({
                        savingFavorite.value = true
                        favoriteMessages(c, targets) { hint -> savingFavorite.value = false; voiceHint.value = hint; done() }
                    }, enabled = targets.isNotEmpty() && !savingFavorite.value) { Text("收藏") }
                    TextButton({ vm.deleteMessages(targets, false) { done() } }, enabled = targets.isNotEmpty()) { Text("删除") }
                } else ChatComposer(
                    backdrop = LocalWallpaperBackdrop.current ?: rememberBackdrop(),
                    type = LocalChatType.current,
                    text = input.text,
                    onTextChange = { input.text = it; if (editing == null) vm.typing(it.isNotEmpty()) },
                    focus = focus,
                    action = when {
                        recording.recording -> ChatComposerAction.Mic
                        editing == null && state.replying && input.text.isBlank() && pictures.isEmpty() -> ChatComposerAction.Stop
                        editing == null && input.text.isEmpty() && pictures.isEmpty() -> ChatComposerAction.Mic
                        else -> ChatComposerAction.Send
                    },
                    onAction = {
                        if (editing != null) {
                            if (input.text.isNotBlank() && !editSaving.value) {
                                editSaving.value = true
                                vm.edit(editing, input.text.trim()) { problem ->
                                    editSaving.value = false
                                    editProblem.value = problem
                                    if (problem == null) { editingMessage.value = null; input.replace(beforeEditInput.value) }
                                }
                            }
                        } else if (state.replying && input.text.isBlank() && pictures.isEmpty()) vm.stop()
                        else if (input.text.isNotBlank() || pictures.isNotEmpty()) { vm.send(input.text.trim()); input.replace(""); vm.typing(false) }
                    },
                    onLeading = { trayOpen.value = !trayOpen.value },
                    onDrawer = { drawerOpen.value = !drawerOpen.value },
                    leadingIcon = if (trayOpen.value) Icons.Rounded.Close else Icons.Rounded.Add,
                    leadingLabel = if (trayOpen.value) "收起更多操作" else "更多操作：发图片、写信",
                    leadingEnabled = state.ready && !recording.recording,
                    leadingExpanded = trayOpen.value,
                    drawerOpen = drawerOpen.value,
                    drawerEnabled = state.ready && editing == null && !recording.recording,
                    recording = recording.recording,
                    onVoiceStart = recording.start,
                    onVoiceMove = recording.move,
                    onVoiceEnd = recording.end,
                    fieldEnabled = state.ready && !editSaving.value,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
                        .onFocusChanged { onImmersiveChange(it.hasFocus) },
                    header = {
                        val line = if (recording.recording) (if (recording.cancelling) "松开取消" else "正在录音 ${recording.ms / 1000}″ · 上滑取消")
                            else if (editing != null) "编辑消息（点此取消）" else quote?.let { "回复：" + it.text.take(40) }
                        if (line != null) Text(line, color = palette.contentSecondary, fontSize = 12.sp, maxLines = 1,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp).clickable(enabled = editing != null) {
                                editingMessage.value = null
                                input.replace(beforeEditInput.value)
                            })
                        if (pictures.isNotEmpty()) GroupDraftPhotos(pictures, state.ready, onRemove = { file ->
                            pictures.firstOrNull { it.file == file }?.let(DetachImageRef(vm))
                        }, onOpen = onOpenImage)
                        vm.attachmentProblem?.let {
                            Text(it, color = palette.contentSecondary, fontSize = 12.sp, maxLines = 1,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp).clickable(onClick = DismissAttachmentProblemRef(vm)))
                        }
                    },
                )
                if (drawerOpen.value && !selecting.value) ChatStickerDrawer(vm, state.ready && !recording.recording) { voiceHint.value = it }
            }
        }
        versionPicker.value?.let { root ->
            val group = state.versions.firstOrNull { it.rootId == root }?.groupId
            AlertDialog(
                onDismissRequest = { versionPicker.value = null },
                confirmButton = { TextButton({ versionPicker.value = null }) { Text("关闭") } },
                title = { Text("历史版本") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.versions.filter { it.groupId == group }.sortedBy { it.savedAt }.forEach { v ->
                            val label = when (v.kind) { ChatVersionEntity.EDIT -> "编辑"; ChatVersionEntity.RETRY -> "重新生成"; else -> "原来的" }
                            Text((if (v.rootId == root) "● " else "") + label + "：" + v.preview.take(60), maxLines = 2,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    versionPicker.value = null
                                    vm.switchVersion(root, v.rootId)
                                })
                        }
                    }
                },
            )
        }
        if (askRead.value) AlertDialog(
            onDismissRequest = { askRead.value = false },
            confirmButton = { TextButton({ askRead.value = false; onOpenSettingsPage(SettingsPage.VoiceInput) }) { Text("去设置") } },
            dismissButton = { TextButton({ askRead.value = false }) { Text("算了") } },
            title = { Text("朗读") },
            text = { Text("朗读要先设置好语音服务。") },
        )
        readingTool.value?.let { id -> ToolDetailDialog(state.messages, id) { readingTool.value = null } }
        if (pinnedOpen.value) ChatPinnedCards(vm, c, state) { pinnedOpen.value = false }
        letterLaunch.value?.takeIf { it.id == null }?.let { l ->
            InstantLetterDialog(l.owner, 0L, { letterLaunch.value = null }, l.conversation)
        }
    }
}

/** The versions whose rows stand in [messages], by their shown row, each with the ids of its rows. */
private fun livingVersions(versions: List<ChatVersionEntity>, messages: List<MessageEntity>): Map<Long, ChatVersionEntity> =
    versions.mapNotNull { v ->
        val start = messages.indexOfFirst { it.id == v.rootId }
        if (start < 0 || messages.none { it.id == v.displayId }) return@mapNotNull null
        // The version's rows run from its root to the next message of the user.
        val tail = messages.drop(start)
        val end = tail.indices.firstOrNull { i -> i > 0 && tail[i].role == "user" } ?: tail.size
        v.displayId to v.copy(messageIds = tail.take(end).map { it.id })
    }.toMap()

/** How a quoted message is named above the message that quotes it. */
internal fun quoteLabel(state: ChatUiState, quote: MessageQuote): String =
    (if (quote.role == "user") state.userName.ifBlank { "我" } else state.aiName) + "：" + quote.text.take(40)

/** One row of the chat list. */
@Composable
private fun ChatRowContent(row: ChatRow, state: ChatUiState, onOpenCall: (Long) -> Unit, onAnswer: (ChatRepository.Answer) -> Unit,
                           onSelect: (Set<Long>) -> Unit) {
    val palette = LocalGlassPalette.current
    when (row) {
        // Message rows are ChatMessageContent's.
        is ChatRow.Message -> Unit
        is ChatRow.Live -> Box(Modifier.padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)) {
            ChatBubbleSurface(com.ixlavio.cleos.data.BubbleDecoration(), false, 12, 8) { ink ->
                val ask = row.reply.asking
                // A tool call that waits for the user's yes: which tool of which server, and the two answers.
                if (ask != null) Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${state.aiName} 想用 ${ask.serverName} 的 ${ask.tool}", color = ink)
                    if (ask.arguments.isNotBlank()) Text(ask.arguments, color = ink.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 4)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("同意", color = palette.accentContent, modifier = Modifier.clickable { onAnswer(ChatRepository.Answer.Allow) })
                        Text("拒绝", color = palette.error, modifier = Modifier.clickable { onAnswer(ChatRepository.Answer.Deny) })
                    }
                } else Text(row.reply.text.ifEmpty { "…" }, color = ink, style = LocalChatType.current.body)
            }
        }
        is ChatRow.Activity -> Box(Modifier.fillMaxWidth().padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)) {
            ActivityCard(row.events, row.live, row.key, bubbleMaxWidth(), onOpenCall = onOpenCall, onLongClick = { onSelect(row.ids) },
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
