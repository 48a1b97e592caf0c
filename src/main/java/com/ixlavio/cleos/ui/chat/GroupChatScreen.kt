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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GroupChatScreen(groupId: Long, onBack: () -> Unit, onOpenImage: (String) -> Unit) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val dao = c.db.groups()

    val group by remember(groupId) { dao.observeGroup(groupId) }.collectAsStateWithLifecycle(null)
    val members by remember(groupId) { dao.observeMembers(groupId) }.collectAsStateWithLifecycle(emptyList())
    val rows by remember(groupId) { dao.observeMessages(groupId) }.collectAsStateWithLifecycle(emptyList())
    val turns by remember(groupId) { dao.observeTurns(groupId) }.collectAsStateWithLifecycle(emptyList())
    val chatItems = remember(rows, turns) { groupChatItems(rows, turns) }

    val notes by remember(groupId) { dao.observeMemories(groupId) }.collectAsStateWithLifecycle(emptyList())

    val tas by c.companions.all.collectAsStateWithLifecycle(emptyList())
    val settings by c.settings.settings.collectAsStateWithLifecycle(AppSettings())
    val stickers by c.stickers.all.collectAsStateWithLifecycle(emptyList())
    val stickerBook = remember(stickers) { StickerBook(stickers) }
    val working by c.groupChat.working.collectAsStateWithLifecycle()
    val live by c.groupChat.streaming.collectAsStateWithLifecycle()
    val progress by c.groupChat.progress.collectAsStateWithLifecycle()
    val generation by c.groupChat.generation.collectAsStateWithLifecycle()

    val transcribingGroups by c.groupChat.transcribing.collectAsStateWithLifecycle()
    val transcribing = groupId in transcribingGroups

    // Members whose reply has already started producing text.
    val streamingIds = live.filterValues { it.isNotEmpty() }.keys.toSet()
    // Recomputed when a member starts streaming, so that member's waiting entry changes as soon as
    // text arrives.
    val entries = remember(chatItems, streamingIds) {
        groupListEntries(chatItems) { GroupWaiting.isWaiting(it, streamingIds) }
    }
    // The list is reversed, so the newest entry is index 0.
    val newestFirst = remember(entries) { entries.asReversed() }
    val busy = groupId in working

    val scope = rememberCoroutineScope()
    // Keying the list state on generation gives a fresh scroll state whenever the generation
    // changes, so no offset from the old content carries over.
    val list = key(groupId, generation) { rememberLazyListState() }

    // The list is reversed, so index 0 is the newest entry and this opens the chat at its bottom.
    LaunchedEffect(groupId, generation) { list.scrollToItem(0) }

    var draft by rememberSaveable(groupId) { mutableStateOf("") }
    var mentions by rememberSaveable(groupId) { mutableStateOf(emptyList<Long>()) }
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
    var callIds by rememberSaveable(groupId) { mutableStateOf(emptyList<Long>()) }
    var callCreatedAt by rememberSaveable(groupId) { mutableLongStateOf(0L) }
    val context = LocalContext.current
    var editingMembers by remember { mutableStateOf(false) }
    var savingMembers by remember { mutableStateOf(false) }
    var sharingMemberId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var savingSharing by remember(groupId, generation) { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var selectedText by remember { mutableStateOf<String?>(null) }
    var deletion by remember(groupId, generation) { mutableStateOf<GroupMessageDeletion?>(null) }
    var deletingMessage by remember(groupId, generation) { mutableStateOf(false) }
    var toolMessageId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var memoriesOpen by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    var memorySearch by rememberSaveable(groupId, generation) { mutableStateOf("") }
    var memoryEditor by rememberSaveable(groupId, generation) { mutableStateOf(false) }
    var editingMemoryId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var memorySourceId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var deletingMemoryId by rememberSaveable(groupId, generation) { mutableStateOf<Long?>(null) }
    var savingMemory by remember { mutableStateOf(false) }
    var posting by remember { mutableStateOf(false) }
    var attaching by remember { mutableStateOf(false) }
    var pickerGroup by rememberSaveable { mutableStateOf<Long?>(null) }
    var pickerEpoch by rememberSaveable { mutableLongStateOf(0L) }

    // Runs a suspending action on the screen scope and shows its failure as the current problem.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Some exceptions carry no message, so the exception's own text is shown instead.
                problem = e.message ?: e.toString()
            }
        }
    }

    val draftPhotos = remember(group?.draftImages) { MessageImages.decode(group?.draftImages) }
    val draftVoice = remember(group?.draftAudio, groupId) { GroupVoiceRules.draft(group?.draftAudio, groupId) }
    // Keyed on the draft file, so a new clip resets both the text and the edited flag.
    var voiceText by rememberSaveable(groupId, generation, draftVoice?.file) {
        mutableStateOf(draftVoice?.text ?: "")
    }
    var voiceEdited by rememberSaveable(groupId, generation, draftVoice?.file) { mutableStateOf(false) }
    // A pixel guess used until the composer reports its measured height.
    var composerHeight by remember { mutableIntStateOf(120) }
    val density = LocalDensity.current

    val drawerProgress = animateFloatAsState(
        if (drawerOpen) 1f else 0f,
        spring(1f, 520f, 0.001f),
        label = "groupStickerDrawer",
    )
    val drawerHeightPx = with(density) { StickerDrawerHeight.roundToPx() }
    val bubbleWidth = bubbleMaxWidth()
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = with(density) { composerHeight.toDp() }

    val active = tas.map { it.id }.toSet()
    val participating = members.filter { it.active }
    // Only active members whose companion still exists can be mentioned or called.
    val availableMembers = participating.filter { it.companionId in active }.map { it.companionId }.toSet()

    LaunchedEffect(groupId) { c.settings.setCurrentGroup(groupId) }

    val playback = rememberGroupPlayback(groupId, generation) { problem = it }

    fun beginCall(ids: List<Long>, createdAt: Long) {
        // Any playing clip is stopped before the call takes over audio.
        playback.stop()
        problem = null
        c.groupChat.startCall(groupId, ids, createdAt)
    }

    val latestReplyTurn = rows.mapNotNull { it.turnId }.maxOrNull()
    // With no user message, Long.MAX_VALUE stands in as a bound beyond every real id.
    val latestUserId = rows.lastOrNull { it.role == "user" }?.id ?: Long.MAX_VALUE

    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && callIds.size == 2) {
            beginCall(callIds, callCreatedAt)
        } else {
            problem = "需要话筒权限才能一起通话"
        }
        // Cleared in every case so that a later grant cannot reuse a stale selection.
        callIds = emptyList()
    }

    // Voice recording is only offered when the composer holds no text, photos or existing clip.
    val voiceEnabled = group != null && loaded && !posting && !attaching && draftVoice == null &&
        draftPhotos.isEmpty() && draft.isBlank()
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

    // Only intercepts Back while an overlay is open, and closes the drawer before the tray.
    BackHandler(trayOpen || drawerOpen) {
        if (drawerOpen) {
            drawerOpen = false
        } else {
            trayOpen = false
        }
    }

    // Starting to record closes both overlays.
    LaunchedEffect(recording.recording) {
        if (recording.recording) {
            trayOpen = false
            drawerOpen = false
        }
    }

    LaunchedEffect(list.isScrollInProgress) {
        // Scrolling the list closes any open overlay.
        if (list.isScrollInProgress && (drawerOpen || trayOpen)) {
            drawerOpen = false
            trayOpen = false
        }
    }

    LaunchedEffect(draftVoice?.file, draftVoice?.text) {
        // The transcript follows the stored draft until the user edits it. After that, later
        // transcription results do not replace the typed text.
        if (!voiceEdited) voiceText = draftVoice?.text ?: ""
    }

    // Saves an edited transcript shortly after typing stops.
    LaunchedEffect(draftVoice?.file, voiceText, voiceEdited, transcribing, generation) {
        val file = draftVoice?.file
        if (file == null || !voiceEdited || transcribing) return@LaunchedEffect
        // Same debounce as the draft: a transcript edit is saved only after 250 ms without another
        // change, and never while transcription is still running.
        delay(250)
        c.groupChat.editVoice(groupId, file, voiceText, generation)
    }

    val latestVoiceEdit by rememberUpdatedState(
        Triple(draftVoice?.file, voiceText, voiceEdited && !transcribing)
    )
    DisposableEffect(groupId, generation) {
        onDispose {
            val (file, text, edited) = latestVoiceEdit
            if (file != null && edited) {
                // Flushes a pending transcript edit that the debounce had not saved yet. Like the
                // draft, it runs on the app scope because it outlives the screen.
                c.appScope.launch { c.groupChat.editVoice(groupId, file, text, generation) }
            }
        }
    }

    // At most 3 images per pick. The target group and the epoch are saved before launch because
    // the result can arrive after recreation or after switching groups.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        val target = pickerGroup
        val epoch = pickerEpoch
        // Cleared so that each launch matches only one result.
        pickerGroup = null
        if (uris.isNotEmpty() && target != null) {
            act {
                // A result meant for another group is dropped instead of being attached here.
                if (target != groupId) return@act
                attaching = true
                try {
                    c.groupChat.attachImages(groupId, uris, epoch)
                } finally {
                    attaching = false
                }
            }
        }
    }

    // Keyed on group?.id rather than group, so later updates to the same row do not reload and
    // overwrite what the user is typing. The saved draft is read directly once the group row
    // exists.
    LaunchedEffect(group?.id, generation) {
        if (group == null) return@LaunchedEffect
        val saved = dao.group(groupId)
        draft = saved?.draft ?: ""
        mentions = GroupChatRules.ids(saved?.mentions ?: "[]")
        // Until this is set, the autosave below is skipped. Without that gate the empty starting
        // draft would overwrite the saved one.
        loaded = true
    }

    LaunchedEffect(draft, mentions, loaded, generation) {
        if (!loaded) return@LaunchedEffect
        // Each change to the draft restarts this effect, which cancels the pending delay. Only a
        // pause of 250 ms in typing reaches saveDraft.
        delay(250)
        c.groupChat.saveDraft(groupId, draft, mentions, generation)
    }

    // Drops mentions of members that left the group or whose assistant is gone.
    LaunchedEffect(members, active, loaded) {
        // Both lists start empty before their flows emit. Filtering then would wipe every saved
        // mention, so it waits until both have content.
        if (loaded && members.isNotEmpty() && active.isNotEmpty()) {
            mentions = mentions.filter { it in availableMembers }
        }
    }

    // rememberUpdatedState lets onDispose read the latest draft rather than the values from the
    // first composition.
    val latestDraft by rememberUpdatedState(Triple(draft, mentions, loaded))
    DisposableEffect(groupId, generation) {
        onDispose {
            val (text, ids, ready) = latestDraft
            if (ready) {
                // The screen scope is already cancelled during dispose, so the final save runs on
                // the app scope.
                c.appScope.launch { c.groupChat.saveDraft(groupId, text, ids, generation) }
            }
        }
    }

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
        // This is where the previously newest entry sits now, or 0 if it is gone (-1 clamped). For
        // example, after 3 new entries it is at index 3.
        val previous = newestFirst.indexOfFirst { it.key == newestBefore }.coerceAtLeast(0)
        // Auto-follow happens on the first run, or when the reader is not scrolling and the first
        // visible item is within 2 of that index. With previous = 3, a first visible index of 5
        // still follows and 6 does not.
        val follow = newestBefore == null ||
            !list.isScrollInProgress && list.firstVisibleItemIndex <= previous + 2
        newestBefore = newestFirst.firstOrNull()?.key
        if (newestFirst.isNotEmpty() && follow) {
            // Waits one frame so that the new items are laid out before scrolling to them.
            withFrameNanos { }
            list.scrollToItem(0)
        }
    }

    val messageMenu: @Composable (GroupMessageEntity, Boolean, TranslationUi, MessageMenuAction, () -> Unit) -> Unit =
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
                onDelete = {
                    dismiss()
                    problem = null
                    deletion = GroupMessageDeletion.of(group, row)
                },
            )
        }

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
                onSend = {
                    act {
                        // The flag disables the composer during send. The draft is cleared only
                        // after send returns, so on failure the text and mentions stay and the
                        // error shows.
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
            // In details mode there is no pick callback, so the dialog does not act as a mention
            // picker.
            val onPick: ((List<Long>) -> Unit)? = if (picking) {
                { value ->
                    mentions = value
                    picking = false
                }
            } else {
                null
            }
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

        sharingMemberId?.let { target ->
            val member = members.firstOrNull { it.companionId == target && it.active && target in active }
            if (member == null) {
                LaunchedEffect(target) {
                    sharingMemberId = null
                    problem = "这位 TA 已不在本群"
                }
            } else {
                // Keyed per target so that the dialog's state and note collection restart for each
                // member.
                key(groupId, generation, target) {
                    // Starts as null rather than empty, so the dialog can tell loading apart from
                    // no notes.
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
                            // Dismissing is ignored while a save is running, so the result is not
                            // lost behind a closed dialog. The same holds for the other dialogs
                            // below.
                            if (!savingSharing) {
                                sharingMemberId = null
                                problem = null
                                details = true
                            }
                        },
                    ) { enabled, grants ->
                        act {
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
                        // Mentions of removed members are dropped right after the change is saved.
                        mentions = mentions.filter { it in value }
                        editingMembers = false
                    } finally {
                        savingMembers = false
                    }
                }
            }
        }
    }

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
                    // Playback is stopped first, because the clip being played may belong to a
                    // deleted message.
                    playback.stop()
                    c.groupChat.deleteMessages(pending)
                    deletion = null
                    // The tool and text dialogs may refer to a deleted message, so both are
                    // closed.
                    toolMessageId = null
                    selectedText = null
                } finally {
                    deletingMessage = false
                }
            }
        }
    }

    // Shows nothing once the message is no longer in the rows.
    toolMessageId?.let { id ->
        rows.firstOrNull { it.id == id }?.let { row ->
            GroupToolsDialog(row) { toolMessageId = null }
        }
    }

    // Hidden while the editor or the delete confirmation is open. memoriesOpen stays true, so the
    // list comes back afterwards.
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
                    c.groupChat.saveMemory(groupId, editingMemoryId, memorySourceId, title, content, generation)
                    memoryEditor = false
                } finally {
                    savingMemory = false
                }
            }
        }
    }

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

    selectedText?.let { text ->
        SelectMessageTextDialog(text, chatType.body) { selectedText = null }
    }

    if (callPicker) {
        GroupCallDialog(
            participating.filter { it.companionId in availableMembers },
            { callPicker = false },
        ) { ids ->
            callPicker = false
            // The group may have disappeared while the dialog was open.
            if (group == null) return@GroupCallDialog
            callIds = ids
            // The time is captured at pick time and saved, so the same value survives the
            // permission round-trip and recreation.
            callCreatedAt = System.currentTimeMillis()
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                beginCall(callIds, callCreatedAt)
                // The direct path clears the ids here. On the permission path the launcher
                // callback clears them.
                callIds = emptyList()
            } else {
                callPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
