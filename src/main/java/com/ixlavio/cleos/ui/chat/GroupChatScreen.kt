/*
 * Drives the group chat screen: it observes the group, its members, messages, turns and notes from
 * the group DAO, plus companions, settings, stickers and the group chat service's working,
 * streaming, progress, generation and transcribing state. Messages and turns become list entries,
 * shown newest first in a reversed list. The composer text, mentions and voice transcript are kept
 * in local state, saved 250 ms after the last change and flushed again when the screen leaves or
 * the group or generation changes. Each write goes through `act`, which puts any failure into the
 * shared `problem` line. A set of nullable ids and flags picks which single dialog is open.
 */
package com.ixlavio.cleos.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.GroupChatRules
import com.ixlavio.cleos.ai.GroupMessageDeletion
import com.ixlavio.cleos.ai.GroupVoiceRules
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.StickerBook
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.topBarHeight
import com.ixlavio.cleos.ui.common.appContainer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.ixlavio.cleos.ai.GroupMemoryRules
import com.ixlavio.cleos.ai.GroupPhotoRules
import com.ixlavio.cleos.ai.GroupReplyProgress
import com.ixlavio.cleos.ai.GroupToolRules
import com.ixlavio.cleos.ai.GroupVoiceDraft
import com.ixlavio.cleos.data.BubbleSpacing
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageTranslationRules
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.TranslationKey
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.settings.Chip
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes the group id and two navigation callbacks. Most local state is keyed on `groupId` and
 * `generation`. When either changes, that state and the list scroll reset, and the current
 * `generation` is passed to every service write made from here.
 */
@Composable
fun GroupChatScreen(groupId: Long, onBack: () -> Unit, onOpenImage: (String) -> Unit) {
    // `c` is the app container. Every database, settings, sticker, group chat and call operation
    // below goes through it.
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val dao = c.db.groups()

    // Each flow is remembered per group id, so recomposition does not create a new query. Until
    // the first emission, the group is null and the lists are empty, and several checks below rely
    // on those defaults.
    val group by remember(groupId) { dao.observeGroup(groupId) }.collectAsStateWithLifecycle(null)
    val members by remember(groupId) { dao.observeMembers(groupId) }.collectAsStateWithLifecycle(emptyList())
    val rows by remember(groupId) { dao.observeMessages(groupId) }.collectAsStateWithLifecycle(emptyList())
    val turns by remember(groupId) { dao.observeTurns(groupId) }.collectAsStateWithLifecycle(emptyList())
    // Rebuilt only when the stored rows or turns change, not on every streamed token.
    val chatItems = remember(rows, turns) { groupChatItems(rows, turns) }

    val notes by remember(groupId) { dao.observeMemories(groupId) }.collectAsStateWithLifecycle(emptyList())

    // All companions. Their ids form the `active` set that decides which group members can still
    // be mentioned, called or shared with.
    val tas by c.companions.all.collectAsStateWithLifecycle(emptyList())
    val settings by c.settings.settings.collectAsStateWithLifecycle(AppSettings())
    val stickers by c.stickers.all.collectAsStateWithLifecycle(emptyList())
    val stickerBook = remember(stickers) { StickerBook(stickers) }
    // `working` and `transcribing` are sets of group ids. `live` maps a message id to its streamed
    // text so far. `generation` is a counter used as a reset key throughout this screen.
    val working by c.groupChat.working.collectAsStateWithLifecycle()
    val live by c.groupChat.streaming.collectAsStateWithLifecycle()
    val progress by c.groupChat.progress.collectAsStateWithLifecycle()
    val generation by c.groupChat.generation.collectAsStateWithLifecycle()

    val transcribingGroups by c.groupChat.transcribing.collectAsStateWithLifecycle()
    val transcribing = groupId in transcribingGroups

    // Members whose reply has already started producing text.
    val streamingIds = live.filterValues { it.isNotEmpty() }.keys.toSet()
    // Recomputed when the items change or when another member starts streaming. A row counts as
    // waiting according to `GroupWaiting` and the set of streaming ids.
    val entries = remember(chatItems, streamingIds) {
        groupListEntries(chatItems) { GroupWaiting.isWaiting(it, streamingIds) }
    }
    // The list is reversed, so the newest entry is index 0.
    val newestFirst = remember(entries) { entries.asReversed() }
    // True while the service is producing replies for this group. It locks the message menu,
    // member editing, the sticker drawer and the call button, and it turns the composer action
    // into Stop.
    val busy = groupId in working

    val scope = rememberCoroutineScope()
    // `key` gives a fresh list state when the group or generation changes, so an old scroll
    // position never carries over.
    val list = key(groupId, generation) { rememberLazyListState() }

    // Index 0 is the newest entry because the list is laid out in reverse.
    LaunchedEffect(groupId, generation) { list.scrollToItem(0) }

    // The draft and mentions survive configuration changes, but the load effect below replaces
    // them with the stored values once the group arrives.
    var draft by rememberSaveable(groupId) { mutableStateOf("") }
    var mentions by rememberSaveable(groupId) { mutableStateOf(emptyList<Long>()) }
    // Stays false until the stored draft has been read. Both draft save paths check it, so the
    // initial empty draft is never written over the saved one.
    var loaded by remember(groupId, generation) { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var trayOpen by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    var drawerOpen by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    val inputFocus = remember { FocusRequester() }
    val chatType = remember(settings.chatTextSize) { ChatType(settings.chatTextSize) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    var details by remember { mutableStateOf(false) }
    var callPicker by remember(groupId, generation) { mutableStateOf(false) }
    // Saved so the chosen participants and the group stamp survive the microphone permission
    // request, which can recreate the activity.
    var callIds by rememberSaveable(groupId) { mutableStateOf(emptyList<Long>()) }
    var callCreatedAt by rememberSaveable(groupId) { mutableLongStateOf(0L) }
    val context = LocalContext.current
    var editingMembers by remember { mutableStateOf(false) }
    var savingMembers by remember { mutableStateOf(false) }
    var sharingMemberId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var savingSharing by remember(groupId, generation) { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var selectedText by remember { mutableStateOf<String?>(null) }
    // A non-null value is a deletion preview waiting for confirmation. It opens the delete dialog
    // near the end of this function.
    var deletion by remember(groupId, generation) { mutableStateOf<GroupMessageDeletion?>(null) }
    var deletingMessage by remember(groupId, generation) { mutableStateOf(false) }
    // Id of the message whose tool trace is shown. The dialog appears only while that row still
    // exists in `rows`.
    var toolMessageId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    // The notes dialogs share these fields. `memoryEditor` and `deletingMemoryId` hide the list
    // dialog while they are open. `editingMemoryId == null` means a new note is being written, and
    // `memorySourceId` ties the note to a message.
    var memoriesOpen by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    var memorySearch by rememberSaveable(groupId, generation) { mutableStateOf("") }
    var memoryEditor by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    var editingMemoryId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var memorySourceId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var deletingMemoryId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var savingMemory by remember { mutableStateOf(false) }
    var posting by remember { mutableStateOf(false) }
    var attaching by remember { mutableStateOf(false) }
    // Record which group and generation started the system photo picker. The result arrives in a
    // separate callback, possibly after recreation, and is checked against them.
    var pickerGroup by rememberSaveable { mutableStateOf<Long?>(null) }
    var pickerEpoch by rememberSaveable { mutableLongStateOf(0L) }

    // Runs a suspending action on the screen scope and shows its failure as the current problem.
    fun act(block: suspend () -> Unit) {
        // Launched on the composition scope, so leaving the screen cancels any pending action.
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than reported, so a cancelled action never shows
                // up as a problem.
                throw e
            } catch (e: Exception) {
                // Falls back to `toString()` when the exception has no message, so the problem
                // line is never left blank for a failure.
                problem = e.message ?: e.toString()
            }
        }
    }

    // The draft photos are decoded from the group row's stored field and recomputed only when that
    // field changes.
    val draftPhotos = remember(group?.draftImages) { MessageImages.decode(group?.draftImages) }
    // The pending voice draft is derived from the stored audio field for this group. While it
    // exists, the text field is disabled and the transcript editor is shown.
    val draftVoice = remember(group?.draftAudio, groupId) { GroupVoiceRules.draft(group?.draftAudio, groupId) }
    // Keyed on the draft's file as well, so a new recording starts from its own transcript instead
    // of keeping the previous clip's edits.
    var voiceText by rememberSaveable(groupId, generation, draftVoice?.file) {
        mutableStateOf(draftVoice?.text ?: "")
    }
    // Set once the user types in the transcript. From then on, new transcript text from the
    // service no longer replaces `voiceText`.
    var voiceEdited by rememberSaveable(groupId, generation, draftVoice?.file) { mutableStateOf(false) }
    // Measured composer height in pixels, with 120 used until the first measurement. The list's
    // bottom padding and the tray offset both follow it.
    var composerHeight by remember { mutableIntStateOf(120) }
    val density = LocalDensity.current

    // A spring with damping ratio 1 (no overshoot), stiffness 520 and a visibility threshold of
    // 0.001. The composer treats values within 0.001 of either end as settled.
    val drawerProgress = animateFloatAsState(
        if (drawerOpen) 1f else 0f,
        spring(1f, 520f, 0.001f),
        label = "groupStickerDrawer",
    )
    val drawerHeightPx = with(density) { StickerDrawerHeight.roundToPx() }
    val bubbleWidth = bubbleMaxWidth()
    // Top content padding is the status bar plus the top bar height, so the oldest visible message
    // is not drawn under the bar.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    // Pixels to dp. For example, 120 px at density 2.0 gives 60 dp.
    val bottom = with(density) { composerHeight.toDp() }

    // Example: member A is active with a companion, B is inactive, and C is active but its
    // companion is gone. Then `participating` is {A, C} and `availableMembers` is {A}.
    val active = tas.map { it.id }.toSet()
    val participating = members.filter { it.active }
    val availableMembers = participating.filter { it.companionId in active }.map { it.companionId }.toSet()

    // Marks this group as the current one in settings whenever the screen switches to another
    // group id.
    LaunchedEffect(groupId) { c.settings.setCurrentGroup(groupId) }

    // Playback errors are shown in the composer's problem line.
    val playback = rememberGroupPlayback(groupId, generation) { problem = it }

    // Stops clip playback and clears the problem before asking the call service to start with the
    // chosen ids and the saved creation stamp.
    fun beginCall(ids: List<Long>, createdAt: Long) {
        playback.stop()
        problem = null
        // A false result means another call is still running.
        if (!c.groupCalls.start(groupId, ids, createdAt)) problem = "现在有一通电话还没结束，请先挂断"

    }

    // The highest turn id among stored rows, or null when no row has one. Only the newest reply of
    // this turn can show the round retry button.
    val latestReplyTurn = rows.mapNotNull { it.turnId }.maxOrNull()
    // Long.MAX_VALUE when there is no user message. In that case `row.id > latestUserId` is false
    // for every row, and no round retry button is shown.
    val latestUserId = rows.lastOrNull { it.role == "user" }?.id ?: Long.MAX_VALUE

    // The permission result finishes what the call dialog started. It begins the call only if
    // permission was granted and exactly two ids are still stored. Either way it clears the ids.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && callIds.size == 2) {
            beginCall(callIds, callCreatedAt)
        } else {
            problem = "需要话筒权限才能一起通话"
        }
        callIds = emptyList()
    }

    // Recording is allowed only when the composer is empty: no text, photos or pending voice
    // draft, and no post or attachment in progress.
    val voiceEnabled = group != null && loaded && !posting && !attaching && draftVoice == null &&
        draftPhotos.isEmpty() && draft.isBlank()
    // The finished clip is saved on the app container's scope rather than the composition scope,
    // so leaving this screen does not cancel the save. Errors still reach `problem`.
    val recording = rememberGroupRecording(
        groupId,
        generation,
        voiceEnabled,
        settings.voiceBaseUrl.isNotBlank() && settings.voiceModel.isNotBlank(),
        playback.stop,
        { clip ->
            c.appScope.launch {
                try {
                    c.groupChat.saveVoice(groupId, clip, generation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    problem = e.message ?: e.toString()
                }
            }
        },
    ) { problem = it }

    // Back is intercepted only while an overlay is open. It closes the drawer first, then the
    // tray.
    BackHandler(trayOpen || drawerOpen) {
        if (drawerOpen) {
            drawerOpen = false
        } else {
            trayOpen = false
        }
    }

    // Starting a recording closes both overlays, so nothing covers the recording card.
    LaunchedEffect(recording.recording) {
        if (recording.recording) {
            trayOpen = false
            drawerOpen = false
        }
    }

    // Any scroll of the list closes an open drawer or tray.
    LaunchedEffect(list.isScrollInProgress) {
        if (list.isScrollInProgress && (drawerOpen || trayOpen)) {
            drawerOpen = false
            trayOpen = false
        }
    }

    // Copies a new transcript from the service into the editor unless the user has edited it.
    LaunchedEffect(draftVoice?.file, draftVoice?.text) {
        if (!voiceEdited) voiceText = draftVoice?.text ?: ""
    }

    // Saves an edited transcript shortly after typing stops.
    LaunchedEffect(draftVoice?.file, voiceText, voiceEdited, transcribing, generation) {
        // Nothing is saved without a voice draft, before the first edit, or while transcription is
        // still running.
        val file = draftVoice?.file
        if (file == null || !voiceEdited || transcribing) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay. The save runs only
        // after 250 ms without changes.
        delay(250)
        c.groupChat.editVoice(groupId, file, voiceText, generation)
    }

    // Keeps the latest file, text and edited flag readable from `onDispose`, which would otherwise
    // see only the values from when the effect started.
    val latestVoiceEdit by rememberUpdatedState(
        Triple(draftVoice?.file, voiceText, voiceEdited && !transcribing)
    )
    // When the screen leaves, or the group or generation changes, an edit still inside its 250 ms
    // delay would be lost. This flushes it on the app scope.
    DisposableEffect(groupId, generation) {
        // The generation is captured when the effect starts, so the flush is tagged with the
        // generation the edit belonged to, not a newer one.
        val epoch = generation
        onDispose {
            val (file, text, edited) = latestVoiceEdit
            if (file != null && edited) {
                c.appScope.launch { c.groupChat.editVoice(groupId, file, text, epoch) }
            }
        }
    }

    // The picker lets the user choose at most `GroupPhotoRules.MAX_IMAGES` images.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(GroupPhotoRules.MAX_IMAGES)) { uris ->
        val target = pickerGroup
        val epoch = pickerEpoch
        // Cleared before handling, so a repeated result cannot attach the same selection twice.
        pickerGroup = null
        if (uris.isNotEmpty() && target != null) {
            act {
                // The result is dropped if the screen now shows a different group from the one
                // that opened the picker.
                if (target != groupId) return@act
                // `attaching` disables the composer while the images are added. `finally`
                // re-enables it even when attaching throws.
                attaching = true
                try {
                    c.groupChat.attachImages(groupId, uris, epoch)
                } finally {
                    attaching = false
                }
            }
        }
    }

    // Keyed on the group's id rather than the whole row, so it runs once the group first appears
    // and not on every later draft update.
    LaunchedEffect(group?.id, generation) {
        if (group == null) return@LaunchedEffect
        // Reads the stored row directly instead of the flow value. The mentions default to an
        // empty-list literal when nothing is stored.
        val saved = dao.group(groupId)
        draft = saved?.draft ?: ""
        mentions = GroupChatRules.ids(saved?.mentions ?: "[]")
        loaded = true
    }

    // Debounced save of the draft and mentions, 250 ms after the last change. It is skipped until
    // the stored draft has been loaded.
    LaunchedEffect(draft, mentions, loaded, generation) {
        if (!loaded) return@LaunchedEffect
        delay(250)
        c.groupChat.saveDraft(groupId, draft, mentions, generation)
    }

    // Drops mentions of members that left the group or whose assistant is gone.
    LaunchedEffect(members, active, loaded) {
        // Skipped while members or companions are still the empty defaults, which would otherwise
        // make `availableMembers` empty and clear every mention before data arrives.
        if (loaded && members.isNotEmpty() && active.isNotEmpty()) {
            mentions = mentions.filter { it in availableMembers }
        }
    }

    // Same flush-on-dispose pattern as the voice transcript, for a draft save still inside its
    // delay. The generation is captured when the effect starts.
    val latestDraft by rememberUpdatedState(Triple(draft, mentions, loaded))
    DisposableEffect(groupId, generation) {
        val epoch = generation
        onDispose {
            val (text, ids, ready) = latestDraft
            if (ready) {
                c.appScope.launch { c.groupChat.saveDraft(groupId, text, ids, epoch) }
            }
        }
    }

    // Key of the newest entry seen on the previous run. Null on the first run, so the list always
    // jumps to the newest entry once.
    var newestBefore by remember(groupId, generation) { mutableStateOf<String?>(null) }
    // Follows new content only while the reader is already near the newest entry.
    LaunchedEffect(
        groupId,
        generation,
        entries.size,
        rows.size,
        rows.lastOrNull()?.id,
        rows.lastOrNull()?.images,
        rows.lastOrNull()?.audio,
        rows.lastOrNull()?.toolTrace,
        rows.lastOrNull()?.status,
        live.values.sumOf { it.length },
    ) {
        // Finds where the old newest entry sits now, which is 0 if it is missing. Example: two new
        // entries arrive, so the old newest moves to index 2. A reader at first visible index 4
        // (at most 2 + 2) is followed, and one at 5 is not.
        val previous = newestFirst.indexOfFirst { it.key == newestBefore }.coerceAtLeast(0)
        // Follows only when the user is not dragging and is within two items of the old newest
        // entry. Streamed text length is among the keys, so growing replies keep the view pinned.
        val follow = newestBefore == null ||
            !list.isScrollInProgress && list.firstVisibleItemIndex <= previous + 2
        newestBefore = newestFirst.firstOrNull()?.key
        if (newestFirst.isNotEmpty() && follow) {
            // Waits one frame so the new items are laid out before scrolling to index 0.
            withFrameNanos { }
            list.scrollToItem(0)
        }
    }

    // Builds the long-press menu here so each bubble's menu can use screen state. It is locked
    // while any reply, transcription, recording, post, attachment or deletion is running. Remember
    // opens the note editor tied to the row. Delete asks the service for a preview, which needs
    // the group's creation stamp, and stores it in `deletion` for confirmation.
    val messageMenu: @Composable (GroupMessageEntity, Boolean, TranslationUi?, MessageMenuAction?, () -> Unit) -> Unit =
        { row, expanded, translation, action, dismiss ->
            GroupMessageMenu(
                row = row,
                expanded = expanded,
                translation = translation,
                action = action,
                locked = busy || transcribing || recording.recording || posting || attaching || deletingMessage,
                streaming = live.containsKey(row.id),
                remembered = notes.any { it.sourceMessageId == row.id },
                onDismiss = dismiss,
                onSelectText = {
                    dismiss()
                    selectedText = row.content
                },
                onRemember = {
                    dismiss()
                    problem = null
                    editingMemoryId = null
                    memorySourceId = row.id
                    memoriesOpen = true
                    memoryEditor = true
                },
                onRetry = {
                    dismiss()
                    act { c.groupChat.retry(groupId, row.id, generation) }
                },
                onDelete = { round ->
                    dismiss()
                    problem = null
                    val createdAt = group?.createdAt
                    if (createdAt != null) act { deletion = c.groupChat.previewMessageDeletion(groupId, row.id, round, generation, createdAt) }
                },
            )
        }

    // The top bar slot hosts both the top bar and the bottom composer. They are placed in the
    // page's box over the message list, which is passed as the content.
    GlassPage(
        topBar = { backdrop ->
            GroupChatTopBar(
                group = group,
                backdrop = backdrop,
                palette = palette,
                onBack = onBack,
                callEnabled = !busy && !recording.recording && !transcribing &&
                    participating.any { it.companionId in availableMembers },
                onCall = {
                    problem = null
                    callPicker = true
                },
                onMemories = {
                    problem = null
                    memoriesOpen = true
                },
                onDetails = {
                    problem = null
                    details = true
                },
            )
            GroupComposer(
                backdrop = backdrop,
                palette = palette,
                type = chatType,
                enabled = group != null && loaded && !posting && !attaching,
                busy = busy,
                problem = problem,
                draft = draft,
                onDraft = { draft = it },
                mentions = mentions,
                members = members,
                availableMembers = availableMembers,
                onMention = {
                    problem = null
                    picking = true
                },
                photos = draftPhotos,
                onOpenImage = onOpenImage,
                voice = draftVoice,
                voiceText = voiceText,
                onVoiceText = {
                    voiceText = it
                    voiceEdited = true
                },
                voiceEnabled = voiceEnabled,
                transcribing = transcribing,
                recording = recording,
                playback = playback,
                focus = inputFocus,
                stickers = stickers,
                trayOpen = trayOpen,
                onTray = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                    drawerOpen = false
                    trayOpen = it
                },
                drawerOpen = drawerOpen,
                onDrawer = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                    trayOpen = false
                    drawerOpen = it
                },
                drawerProgress = drawerProgress.value,
                drawerHeightPx = drawerHeightPx,
                bottom = bottom,
                onHeight = { composerHeight = it },
                onPickPhotos = {
                    pickerGroup = groupId
                    pickerEpoch = generation
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                groupId = groupId,
                generation = generation,
                act = ::act,
                onSticker = { sticker ->
                    act {
                        // Marks the sticker as used before sending. Mentions are cleared only if
                        // the send returns, so after a failure they stay for a retry.
                        c.stickers.recordUsed(sticker)
                        c.groupChat.sendSticker(groupId, sticker.id, mentions, generation)
                        mentions = emptyList()
                    }
                },
                onProblem = { problem = it },
                onSend = {
                    act {
                        // `posting` disables the composer during the send. The draft is cleared
                        // only after `send` returns, so a failed send keeps the text. The scroll
                        // runs as a separate launch.
                        posting = true
                        try {
                            c.groupChat.send(groupId, draft, mentions, generation)
                            draft = ""
                            mentions = emptyList()
                            scope.launch { list.scrollToItem(0) }
                        } finally {
                            posting = false
                        }
                    }
                },
            )
        },
    ) {
        // Receives the reversed entries, so index 0 is the newest.
        GroupMessageList(
            entries = newestFirst,
            rows = rows,
            group = group,
            members = members,
            book = stickerBook,
            type = chatType,
            palette = palette,
            settings = settings,
            state = list,
            top = top,
            bottom = bottom,
            drawerHeightPx = drawerHeightPx,
            drawerProgress = drawerProgress.value,
            overlayOpen = drawerOpen || trayOpen,
            onCloseOverlay = {
                drawerOpen = false
                trayOpen = false
            },
            live = live,
            progress = progress,
            bubbleWidth = bubbleWidth,
            playback = playback,
            busy = busy,
            availableMembers = availableMembers,
            latestReplyTurn = latestReplyTurn,
            latestUserId = latestUserId,
            onOpenImage = onOpenImage,
            onShowTools = { toolMessageId = it },
            menu = messageMenu,
            onRetryTurn = { turn -> act { c.groupChat.retryTurn(groupId, turn, generation) } },
        )
    }

    group?.let { current ->
        if (picking || details) {
            // The same dialog serves as the mention picker and as the details view. Only in
            // picking mode does it get the current mentions and a pick callback.
            val onPick: ((List<Long>) -> Unit)? = if (picking) {
                { value ->
                    mentions = value
                    picking = false
                }
            } else {
                null
            }
            // Closing clears both modes. Saving updates the name and permission setting. Editing
            // members requires the group to be idle and both lists to be loaded. The final
            // callback swaps this dialog for the sharing dialog of one member.
            GroupMembersDialog(
                current,
                members,
                active,
                if (picking) mentions else null,
                onPick,
                {
                    picking = false
                    details = false
                },
                { name, allowed ->
                    act { c.groupChat.updateGroup(groupId, name, allowed, generation) }
                },
                !busy && members.isNotEmpty() && active.isNotEmpty(),
                {
                    problem = null
                    details = false
                    editingMembers = true
                },
            ) { member ->
                problem = null
                details = false
                sharingMemberId = member.companionId
            }
        }

        // The member must still be in the group, active, and backed by an existing companion.
        // Otherwise the request is dropped with a problem message.
        sharingMemberId?.let { target ->
            val member = members.firstOrNull { it.companionId == target && it.active && target in active }
            if (member == null) {
                // The reset happens inside an effect so that state is not written during
                // composition.
                LaunchedEffect(target) {
                    sharingMemberId = null
                    problem = "这位 TA 已不在本群"
                }
            } else {
                // Keyed on the target, so a different member gets a fresh `produceState`. Its
                // notes start as null until the first emission.
                key(groupId, generation, target) {
                    val privateNotes by produceState<List<MemoryEntity>?>(null, target) {
                        c.db.memories().observeFor(target).collect { value = it }
                    }
                    GroupMemorySharingDialog(
                        current,
                        member,
                        privateNotes,
                        savingSharing || busy,
                        problem,
                        settings.tools.contains(ToolGroup.Memory),
                        {
                            // Dismissal is ignored while saving. Otherwise it returns to the
                            // details dialog.
                            if (!savingSharing) {
                                sharingMemberId = null
                                problem = null
                                details = true
                            }
                        },
                    ) { enabled, grants ->
                        act {
                            // On success the sharing dialog closes and details reopen. On failure
                            // it stays open and `problem` is shown inside it.
                            savingSharing = true
                            try {
                                c.groupChat.saveSharing(groupId, target, enabled, grants, generation)
                                sharingMemberId = null
                                details = true
                            } finally {
                                savingSharing = false
                            }
                        }
                    }
                }
            }
        }

        // The member editor gets the full companion list so members can be added. Dismissal is
        // ignored while a save is running.
        if (editingMembers) {
            EditGroupMembersDialog(
                current,
                members,
                tas,
                savingMembers || busy,
                problem,
                {
                    if (!savingMembers) {
                        editingMembers = false
                        problem = null
                    }
                },
            ) { value ->
                act {
                    savingMembers = true
                    try {
                        c.groupChat.setMembers(groupId, value)
                        // Mentions of companions no longer in the new member list are dropped at
                        // once instead of waiting for the filter effect.
                        mentions = mentions.filter { it in value }
                        editingMembers = false
                    } finally {
                        savingMembers = false
                    }
                }
            }
        }
    }

    // Confirmation of a previewed deletion. Confirm is enabled only while no reply or
    // transcription runs, and dismissal is ignored while deletion is in progress.
    deletion?.let { pending ->
        GroupMessageDeleteDialog(
            pending,
            deletingMessage,
            !busy && !transcribing,
            problem,
            {
                if (!deletingMessage) {
                    deletion = null
                    problem = null
                }
            },
        ) {
            act {
                deletingMessage = true
                try {
                    // Stops any playing clip before the rows go away. Afterwards the tool dialog
                    // and text selection are cleared, since they may point at deleted rows.
                    playback.stop()
                    c.groupChat.deleteMessages(pending)
                    deletion = null
                    toolMessageId = null
                    selectedText = null
                } finally {
                    deletingMessage = false
                }
            }
        }
    }

    // If the row is gone, nothing is drawn, although the id stays set.
    toolMessageId?.let { id ->
        rows.firstOrNull { it.id == id }?.let { row ->
            GroupToolsDialog(row) { toolMessageId = null }
        }
    }

    // The notes list hides while the editor or a delete confirmation is open. `memoriesOpen` stays
    // true, so the list returns when they close.
    if (memoriesOpen && !memoryEditor && deletingMemoryId == null) {
        GroupMemoriesDialog(
            notes,
            rows.associateBy { it.id },
            busy,
            problem,
            memorySearch,
            { memorySearch = it },
            {
                memoriesOpen = false
                problem = null
            },
            {
                problem = null
                editingMemoryId = null
                memorySourceId = null
                memoryEditor = true
            },
            { note ->
                problem = null
                editingMemoryId = note.id
                memorySourceId = note.sourceMessageId
                memoryEditor = true
            },
            { note ->
                problem = null
                deletingMemoryId = note.id
            },
        ) { row ->
            val speaker = row.speakerName.ifBlank { if (row.role == "user") "我" else "TA" }
            selectedText = speaker + "的原消息\n\n" + row.content
        }
    }

    if (memoryEditor) {
        // `note` is null for a new note. `source` is null when the note has no source message or
        // the message is no longer in `rows`.
        val note = notes.firstOrNull { it.id == editingMemoryId }
        val source = rows.firstOrNull { it.id == memorySourceId }
        EditGroupMemoryDialog(
            note,
            source,
            savingMemory || busy,
            problem,
            {
                if (!savingMemory) {
                    memoryEditor = false
                    problem = null
                }
            },
        ) { title, content ->
            act {
                savingMemory = true
                try {
                    // Passes the current edit and source ids as they are. The editor closes only
                    // after the save returns.
                    c.groupChat.saveMemory(groupId, editingMemoryId, memorySourceId, title, content, generation)
                    memoryEditor = false
                } finally {
                    savingMemory = false
                }
            }
        }
    }

    // Shown only while the note still exists. Sharing `savingMemory` with the editor blocks
    // overlapping note writes.
    deletingMemoryId?.let { id ->
        notes.firstOrNull { it.id == id }?.let { note ->
            DeleteGroupMemoryDialog(
                note,
                savingMemory || busy,
                problem,
                {
                    if (!savingMemory) {
                        deletingMemoryId = null
                        problem = null
                    }
                },
            ) {
                act {
                    savingMemory = true
                    try {
                        c.groupChat.deleteMemory(groupId, id, generation)
                        deletingMemoryId = null
                    } finally {
                        savingMemory = false
                    }
                }
            }
        }
    }

    // Shows the chosen text in the body style for free selection.
    selectedText?.let { text ->
        SelectMessageTextDialog(text, chatType.body) { selectedText = null }
    }

    if (callPicker) {
        // Offers only active members whose companions still exist.
        GroupCallDialog(
            participating.filter { it.companionId in availableMembers },
            { callPicker = false },
        ) { ids ->
            callPicker = false
            // The group can become null between opening the dialog and picking, for example after
            // deletion. Then the pick is ignored.
            if (group == null) return@GroupCallDialog
            callIds = ids
            // The group's creation time is captured at pick time and saved, so the same value
            // survives the permission round-trip and recreation; the call checks it is still this group.
            callCreatedAt = group?.createdAt ?: return@GroupCallDialog
            // When permission is already held, the call starts at once and the ids are cleared.
            // Otherwise the permission launcher's callback above finishes the job.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                beginCall(callIds, callCreatedAt)
                callIds = emptyList()
            } else {
                callPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}

// The top bar: back, the group's name (tap for members and settings), call, notebook and members.
@Composable
private fun GroupChatTopBar(
    group: ChatGroupEntity?,
    backdrop: Backdrop,
    palette: GlassPalette,
    onBack: () -> Unit,
    callEnabled: Boolean,
    onCall: () -> Unit,
    onMemories: () -> Unit,
    onDetails: () -> Unit,
) {
    // Shows a fallback title until the group row arrives. Tapping the title opens the same members
    // dialog as the last icon.
    GlassTopBar(
        group?.title ?: "群聊",
        backdrop,
        leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop) },
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only the call button can be disabled. The notebook and members buttons always
                // respond.
                GlassIconButton(Icons.Rounded.Call, "群语音通话", onCall, backdrop, enabled = callEnabled)
                GlassIconButton(Icons.Rounded.Book, "群内小本本", onMemories, backdrop)
                GlassIconButton(Icons.Rounded.Groups, "群聊成员", onDetails, backdrop, contentColor = palette.content)
            }
        },
        onTitleClick = onDetails,
    )
}

// The composer column at the bottom: problem line, mention chips, draft photos, the recording or
// voice draft card, the text field with its actions and the sticker drawer; the action tray floats
// above it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoxScope.GroupComposer(
    backdrop: Backdrop,
    palette: GlassPalette,
    type: ChatType,
    enabled: Boolean,
    busy: Boolean,
    problem: String?,
    draft: String,
    onDraft: (String) -> Unit,
    mentions: List<Long>,
    members: List<GroupMemberEntity>,
    availableMembers: Set<Long>,
    onMention: () -> Unit,
    photos: List<MessageImage>,
    onOpenImage: (String) -> Unit,
    voice: GroupVoiceDraft?,
    voiceText: String,
    onVoiceText: (String) -> Unit,
    voiceEnabled: Boolean,
    transcribing: Boolean,
    recording: GroupRecording,
    playback: GroupPlayback,
    focus: FocusRequester,
    stickers: List<StickerEntity>,
    trayOpen: Boolean,
    onTray: (Boolean) -> Unit,
    drawerOpen: Boolean,
    onDrawer: (Boolean) -> Unit,
    drawerProgress: Float,
    drawerHeightPx: Int,
    bottom: Dp,
    onHeight: (Int) -> Unit,
    onPickPhotos: () -> Unit,
    onSend: () -> Unit,
    groupId: Long,
    generation: Long,
    act: (suspend () -> Unit) -> Unit,
    onSticker: (StickerEntity) -> Unit,
    onProblem: (String) -> Unit,
) {
    // Writes go through `act` with the screen's generation, so failures appear in the problem line
    // shown at the top of this column.
    val c = appContainer()
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(vertical = 8.dp)
            .onSizeChanged { size ->
                // The height without the drawer's share, written only while the drawer is settled so
                // the list does not jump during the animation.
                val dPx = (drawerHeightPx * drawerProgress).roundToInt().coerceIn(0, drawerHeightPx)
                // Example: with a 600 px drawer fully open and a measured 780 px, the reported
                // height is 180. At progress 0.5 nothing is reported, so the list padding stays
                // put during the animation.
                if (drawerProgress <= 0.001f || drawerProgress >= 0.999f) onHeight((size.height - dPx).coerceAtLeast(0))
            },
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The status column is composed only when there is something to show.
        if (problem != null || mentions.isNotEmpty() || photos.isNotEmpty() || recording.recording || voice != null) {
            Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                problem?.let { Text(it, color = palette.error, fontSize = 12.sp) }
                if (mentions.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (id in mentions) {
                            // Falls back to a generic label when the mentioned member is not in
                            // the list. Tapping any chip reopens the mention picker.
                            val name = members.firstOrNull { it.companionId == id }?.name ?: "TA"
                            Chip("@$name", false, onMention)
                        }
                    }
                }
                if (photos.isNotEmpty()) {
                    // Removal passes the photo's file, and the service deletes it for this group
                    // and generation.
                    GroupDraftPhotos(photos, enabled, { file -> act { c.groupChat.removeDraftImage(groupId, file, generation) } }, onOpenImage)
                }
                if (recording.recording) {
                    GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(12.dp)) {
                        // Whole seconds by integer division, so 2500 ms shows as 2. The text alpha
                        // runs from 0.6 to 1.0 with the clamped input level.
                        Text(
                            if (recording.cancelling) "松开取消" else "正在录音 ${recording.ms / 1000}″ · 上滑取消",
                            color = if (recording.cancelling) palette.error else palette.content,
                            fontSize = 14.sp,
                            modifier = Modifier.graphicsLayer { alpha = 0.6f + 0.4f * recording.level.coerceIn(0f, 1f) },
                        )
                    }
                }
                voice?.let { clip ->
                    GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(12.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Playback is tracked by file, so this button toggles only for
                                // this clip.
                                val playing = playback.file == clip.file
                                TextButton(onClick = { if (playing) playback.stop() else playback.play(clip.file) }) {
                                    Text((if (playing) "■ " else "▶ ") + "${clip.ms / 1000}″", color = palette.accentContent)
                                }
                                Spacer(Modifier.weight(1f))
                                // Re-transcribing is offered only after a transcription error, and
                                // not while a transcription is running.
                                if (clip.error != null && !transcribing) {
                                    TextButton(onClick = { act { c.groupChat.retryVoice(groupId, clip.file, generation) } }, enabled = enabled) {
                                        Text("重新转文字", color = palette.accentContent)
                                    }
                                }
                                // Stops the clip first if it is playing, then removes the draft.
                                // This is not allowed mid-transcription.
                                TextButton(onClick = {
                                    if (playback.file == clip.file) playback.stop()
                                    act { c.groupChat.removeVoice(groupId, clip.file, generation) }
                                }, enabled = enabled && !transcribing) { Text("删除", color = palette.error) }
                            }
                            if (transcribing) Text("正在转文字…", color = palette.contentSecondary, fontSize = 12.sp)
                            clip.error?.let { Text(it, color = palette.error, fontSize = 12.sp) }
                            // The transcript is capped at `GroupChatRules.MAX_TEXT` characters,
                            // like the typed draft.
                            GlassTextField(voiceText, { onVoiceText(it.take(GroupChatRules.MAX_TEXT)) }, Modifier.fillMaxWidth(), enabled = enabled && !transcribing)
                        }
                    }
                }
            }
        }

        // A voice draft counts only with a transcript; sending also waits for anything in progress.
        val canSend = enabled && !transcribing && !recording.recording &&
            (draft.isNotBlank() || photos.isNotEmpty() || voice != null && voiceText.isNotBlank())
        // The composer counts as idle while recording, or when it holds no text, photos or voice
        // draft.
        val idle = recording.recording || draft.isBlank() && voice == null && photos.isEmpty()
        // Idle and not busy gives Mic. Busy and not recording gives Stop, even with a typed draft.
        // Content while not busy gives Send. Recording always gives Mic, so the held press can
        // end.
        val action = when {
            idle && (!busy || recording.recording) -> ChatComposerAction.Mic
            busy -> ChatComposerAction.Stop
            else -> ChatComposerAction.Send
        }
        Column(Modifier.padding(horizontal = 14.dp)) {
            // In the Mic state `canSend` is always false, so a tap does nothing here. Recording is
            // driven by the voice start, move and end callbacks.
            ChatComposer(
                backdrop,
                type,
                draft,
                { onDraft(it.take(GroupChatRules.MAX_TEXT)) },
                focus,
                action,
                { if (action == ChatComposerAction.Stop) act { c.groupChat.stop(groupId) } else if (canSend) onSend() },
                { onTray(!trayOpen) },
                { onDrawer(!drawerOpen) },
                leadingIcon = if (trayOpen) Icons.Rounded.Close else Icons.Rounded.Add,
                leadingLabel = if (trayOpen) "收起更多操作" else "更多操作：点名、发图片",
                leadingExpanded = trayOpen,
                fieldLabel = "群聊消息",
                placeholder = if (voice != null) "待发送…" else "说点什么…",
                fieldEnabled = enabled && !recording.recording && voice == null,
                drawerOpen = drawerOpen,
                drawerEnabled = enabled && !recording.recording,
                drawerLabel = if (drawerOpen) "收起群聊表情包" else "群聊表情包",
                actionEnabled = when (action) {
                    // Mic stays enabled during a recording even though `voiceEnabled` is false
                    // then, so the release still registers.
                    ChatComposerAction.Mic -> voiceEnabled || recording.recording
                    ChatComposerAction.Stop -> true
                    ChatComposerAction.Send -> canSend
                },
                actionLabel = when (action) {
                    ChatComposerAction.Mic -> "按住发群语音"
                    ChatComposerAction.Stop -> "停止群聊回复"
                    ChatComposerAction.Send -> "发送群聊消息"
                },
                recording = recording.recording,
                onVoiceStart = recording.start,
                onVoiceMove = recording.move,
                onVoiceEnd = recording.end,
            )
            // The drawer is composed only while partly or fully open, and its height follows the
            // animation.
            if (drawerProgress > 0f) {
                Box(Modifier.fillMaxWidth().height(with(LocalDensity.current) { (drawerHeightPx * drawerProgress).toDp() })) {
                    // Stickers can be sent only when the composer is enabled and no reply,
                    // transcription or recording is running.
                    GroupStickerDrawer(stickers, enabled && !busy && !transcribing && !recording.recording, onSticker, onProblem)
                }
            }
        }
    }

    // Bottom padding equals the column's 8 dp padding plus the reported composer height plus the 7
    // dp spacing, so the tray sits just above the composer. Its animations grow from and shrink to
    // the bottom-left corner.
    AnimatedVisibility(
        visible = trayOpen,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 14.dp, bottom = 8.dp + bottom + 7.dp),
        enter = fadeIn(tween(120)) +
            scaleIn(spring(0.82f, 400f), initialScale = 0.9f, transformOrigin = TransformOrigin(0f, 1f)),
        exit = fadeOut(tween(100)) +
            scaleOut(tween(120), targetScale = 0.94f, transformOrigin = TransformOrigin(0f, 1f)),
    ) {
        // Adding photos is offered only below the limit and when there is no voice draft or
        // recording. Both tray actions close the tray first.
        GroupComposerTray(
            backdrop,
            mentions.size,
            photos.size,
            GroupPhotoRules.MAX_IMAGES,
            enabled && voice == null && !recording.recording && photos.size < GroupPhotoRules.MAX_IMAGES,
            {
                onTray(false)
                onMention()
            },
        ) {
            onTray(false)
            onPickPhotos()
        }
    }
}

// The messages, newest at the bottom of a reversed list that lifts with the sticker drawer.
@Composable
private fun GroupMessageList(
    entries: List<GroupListEntry>,
    rows: List<GroupMessageEntity>,
    group: ChatGroupEntity?,
    members: List<GroupMemberEntity>,
    book: StickerBook,
    type: ChatType,
    palette: GlassPalette,
    settings: AppSettings,
    state: LazyListState,
    top: Dp,
    bottom: Dp,
    drawerHeightPx: Int,
    drawerProgress: Float,
    overlayOpen: Boolean,
    onCloseOverlay: () -> Unit,
    live: Map<Long, String>,
    progress: Map<Long, GroupReplyProgress>,
    bubbleWidth: Dp,
    playback: GroupPlayback,
    busy: Boolean,
    availableMembers: Set<Long>,
    latestReplyTurn: Long?,
    latestUserId: Long,
    onOpenImage: (String) -> Unit,
    onShowTools: (Long) -> Unit,
    menu: @Composable (GroupMessageEntity, Boolean, TranslationUi?, MessageMenuAction?, () -> Unit) -> Unit,
    onRetryTurn: (Long) -> Unit,
) {
    // Used to scroll smoothly to a call card when it is tapped.
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalChatType provides type) {
        // The list is shifted up by the visible part of the drawer. The pointer input restarts
        // with `overlayOpen`, so taps close overlays only while one is open and otherwise reach
        // the messages.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .graphicsLayer { translationY = -drawerHeightPx * drawerProgress }
                .pointerInput(overlayOpen) {
                    if (overlayOpen) detectTapGestures { onCloseOverlay() }
                },
            state = state,
            contentPadding = PaddingValues(start = 14.dp, top = top + 12.dp, end = 14.dp, bottom = bottom + 36.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(BubbleSpacing.normalized(settings.messageSpacing).dp, Alignment.Bottom),
        ) {
            // The empty hint is item 0, so in the reversed list it sits at the bottom.
            if (rows.isEmpty()) item {
                GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
                    Text("大家都在这里了。说句话，或点 + 选择要点名的伙伴。", color = palette.contentSecondary, fontSize = 14.sp)
                }
            }
            // Keys are prefixed with the group id, so items from different groups never share a
            // key.
            itemsIndexed(entries, key = { _, entry -> "${group?.id}:${entry.key}" }) { index, entry ->
                when (entry) {
                    is GroupListEntry.Waiting -> GroupWaitingStrip(entry.rows, progress)
                    is GroupListEntry.Chat -> when (val item = entry.item) {
                        is GroupChatItem.CallRound -> GroupCallCard(
                            item,
                            group?.createdAt ?: 0L,
                            settings.userAvatar,
                            { scope.launch { state.animateScrollToItem(index) } },
                        ) { row, expanded, dismiss -> menu(row, expanded, null, null, dismiss) }
                        is GroupChatItem.Message -> {
                            // The call card gets no translation and no action, only the same menu.
                            val row = item.message
                            // The retry for a whole round sits under the newest reply of the latest round.
                            val turnRows = if (row.turnId != null && row.turnId == latestReplyTurn) rows.filter { it.turnId == row.turnId } else emptyList()
                            // Example: the latest turn has replies 10 and 11 after user message 9.
                            // Only reply 11 can show the button, and only if some reply in that
                            // turn is retryable from a still-available member and nothing is
                            // running.
                            val retryTurn = !busy && turnRows.lastOrNull()?.id == row.id && row.id > latestUserId &&
                                turnRows.any { GroupChatRules.retryable(it) && it.speakerId in availableMembers }
                            GroupMessageBubble(row, live[row.id], book, type, palette, bubbleWidth, playback, onOpenImage, onShowTools, menu)
                            if (retryTurn) {
                                // `turnId` cannot be null here because `turnRows` is non-empty
                                // only for rows with a turn id.
                                TextButton(onClick = { onRetryTurn(row.turnId!!) }) { Text("重试这一轮", color = palette.accentContent) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// One message: the speaker's avatar and name for members, the text (stickers drawn as pictures),
// photos, a voice clip, tool use and the translation; a long press opens the menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupMessageBubble(
    row: GroupMessageEntity,
    streamed: String?,
    book: StickerBook,
    type: ChatType,
    palette: GlassPalette,
    bubbleWidth: Dp,
    playback: GroupPlayback,
    onOpenImage: (String) -> Unit,
    onShowTools: (Long) -> Unit,
    menu: @Composable (GroupMessageEntity, Boolean, TranslationUi?, MessageMenuAction?, () -> Unit) -> Unit,
) {
    val c = appContainer()
    val user = row.role == "user"
    // The menu state is keyed by row id, so it does not carry over to another message.
    var menuOpen by remember(row.id) { mutableStateOf(false) }
    val translation = rememberTranslationUi(TranslationKey(true, row.id), MessageTranslationRules.stamp(row))
    // Streamed text replaces the stored content while the reply is being produced.
    val text = streamed ?: row.content
    // Finds the first sticker token and captures its trimmed name, accepting an ASCII or
    // full-width colon. For example, "hi [[sticker：wave]]" yields "wave". The result is null when
    // the book has no such sticker.
    val sticker = Regex("\\[\\[\\s*sticker\\s*[:：]\\s*([^\\]]+?)\\s*]]").find(text)?.groupValues?.get(1)?.let { book.find(it) }
    // The token is stripped only when a sticker was resolved. Otherwise the text goes through
    // `StickerText.plain` as it is.
    val words = StickerText.plain(if (sticker != null) StickerText.without(text) else text).trim()
    val audio = GroupVoiceRules.messageAudio(row)
    val tools = GroupToolRules.decode(row.toolTrace).records
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start) {
        if (!user) {
            Avatar(row.speakerAvatar, row.speakerEmoji ?: avatarLetter(row.speakerName, "TA"), avatarSize)
            Spacer(Modifier.width(avatarGap))
        }
        Column(horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
            if (!user) Text(row.speakerName.ifBlank { "TA" }, color = palette.contentSecondary, fontSize = 11.sp)
            Box(Modifier.combinedClickable(onClick = {}, onLongClick = { menuOpen = true })) {
                Column(Modifier.widthIn(max = bubbleWidth), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    sticker?.let {
                        AsyncImage(c.images.file(it.file), it.name, Modifier.size(120.dp))
                    }
                    // The text bubble appears when there are words, or when nothing else would be
                    // shown. A pending or running reply shows an ellipsis placeholder.
                    if (words.isNotEmpty() || sticker == null && audio == null && MessageImages.decode(row.images).isEmpty()) {
                        GlassSurface(style = palette.card, shape = GlassShape.Rounded(20.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp)) {
                            Text(words.ifEmpty { if (row.status == "pending" || row.status == "running") "…" else "" }, color = palette.content, style = type.body)
                        }
                    }
                    audio?.let { clip ->
                        val playing = playback.file == clip.file
                        TextButton(onClick = { if (playing) playback.stop() else playback.play(clip.file) }) {
                            Text((if (playing) "■ 语音 " else "▶ 语音 ") + "${clip.ms / 1000}″", color = palette.accentContent)
                        }
                    }
                    // Long-pressing a photo opens the same menu as the bubble.
                    MessageImages.decode(row.images).forEach { photo ->
                        GroupPhotoCard(photo, bubbleWidth, onOpenImage) { menuOpen = true }
                    }
                    if (tools.isNotEmpty()) {
                        TextButton(onClick = { onShowTools(row.id) }) { Text("用了 ${tools.size} 个工具", color = palette.contentSecondary, fontSize = 12.sp) }
                    }
                    // Shows the stored error, or a hint about retrying from the menu when the
                    // error is blank or null.
                    if (GroupChatRules.retryable(row)) {
                        Text(row.error?.ifBlank { null } ?: "这条回复没有完成，长按可以重试", color = palette.error, fontSize = 12.sp)
                    }
                    MessageTranslation(translation)
                }
                // Composed in the same box as the long-press target, so the menu anchors to this
                // bubble.
                menu(row, menuOpen, translation, null) { menuOpen = false }
            }
        }
    }
}

// The long-press menu of a group message.
@Composable
private fun GroupMessageMenu(
    row: GroupMessageEntity,
    expanded: Boolean,
    translation: TranslationUi?,
    action: MessageMenuAction?,
    locked: Boolean,
    streaming: Boolean,
    remembered: Boolean,
    onDismiss: () -> Unit,
    onSelectText: () -> Unit,
    onRemember: () -> Unit,
    onRetry: () -> Unit,
    onDelete: (Boolean) -> Unit,
) {
    // A retry entry exists only when nothing is running and the row can be retried. It fills the
    // voice text slot only when no other action is passed.
    val retry = if (!locked && GroupChatRules.retryable(row)) MessageMenuAction("重试这条回复", onRetry) else null
    // Remember also requires the row not to be streaming, not to be noted already, and to meet the
    // note rules. Delete offers a single message or its whole round.
    GroupMessageActionsMenu(
        row = row,
        expanded = expanded,
        canRemember = !locked && !streaming && !remembered && GroupMemoryRules.canRemember(row),
        canDelete = !locked && !streaming,
        onDismiss = onDismiss,
        onSelect = { onSelectText() },
        onRemember = onRemember,
        onDeleteSingle = { onDelete(false) },
        onDeleteRound = { onDelete(true) },
        onTranslate = translation?.let { ui -> { onDismiss(); ui.open.value = true } },
        voiceTextAction = action ?: retry,
    )
}

// The tools a member used for one reply, with what each returned.
@Composable
private fun GroupToolsDialog(row: GroupMessageEntity, onDismiss: () -> Unit) {
    val palette = LocalGlassPalette.current
    // Decoded once per trace string, not on every recomposition.
    val trace = remember(row.toolTrace) { GroupToolRules.decode(row.toolTrace) }
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            // Capped at 570 dp and scrollable, so a long trace does not overflow the dialog.
            Column(Modifier.heightIn(max = 570.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${row.speakerName.ifBlank { "TA" }} 用到的工具", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                if (trace.notice.isNotBlank()) Text(trace.notice, color = palette.contentSecondary, fontSize = 13.sp)
                // Known states get their own label. Any other state value falls back to the last
                // label.
                trace.records.forEach { record ->
                    Text(record.name + " · " + when (record.state) {
                        "running" -> "进行中"
                        "returned" -> "已返回"
                        "failed" -> "失败"
                        else -> "未执行"
                    }, color = palette.content, fontWeight = FontWeight.SemiBold)
                    if (record.arguments.isNotBlank()) Text(record.arguments, color = palette.contentSecondary, fontSize = 12.sp)
                    if (record.result.isNotBlank()) Text(record.result, color = palette.content, fontSize = 13.sp)
                    if (record.note.isNotBlank()) Text(record.note, color = palette.contentSecondary, fontSize = 12.sp)
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭", color = palette.content) }
            }
        }
    }
}
