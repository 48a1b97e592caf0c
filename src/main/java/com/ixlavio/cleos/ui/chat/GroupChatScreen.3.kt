/*
 * Builds the group chat page inside a Box: a top bar, a bottom-aligned composer column and an
 * animated action tray anchored above the composer's start corner. Nearly all state is hoisted, so
 * the composables here only read the passed State holders and write back into the MutableState
 * ones. Draft text, mentions, draft photos and the voice draft decide which composer action shows
 * and whether it is enabled. The busy, posting, attaching, transcribing, recording and loaded
 * flags gate every control the same way. The composer also reports its height, minus the sticker
 * drawer's share, through composerHeight.
 */
package com.ixlavio.cleos.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupVoiceDraft
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.settings.Chip

import kotlinx.coroutines.CoroutineScope

// Content of the group chat glass page: the top bar, the composer column with its draft
// photos, voice draft and mention chips, and the animated action tray.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxScope.GroupChatPageContent(
    page: Backdrop,
    participating: List<GroupMemberEntity>,
    drawerProgress: State<Float>,
    drawerHeightPx: Int,
    bottom: Dp,
    group: State<ChatGroupEntity?>,
    onBack: () -> Unit,
    callPicker: MutableState<Boolean>,
    busy: Boolean,
    recording: GroupRecording,
    transcribing: Boolean,
    availableMembers: Set<Long>,
    memoriesOpen: MutableState<Boolean>,
    problem: MutableState<String?>,
    loaded: MutableState<Boolean>,
    posting: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
    details: MutableState<Boolean>,
    composerHeight: MutableIntState,
    draftPhotos: List<String>,
    draftVoice: GroupVoiceDraft?,
    voiceEnabled: Boolean,
    chatType: ChatType,
    draft: MutableState<String>,
    inputFocus: FocusRequester,
    scope: CoroutineScope,
    container: AppContainer,
    groupId: Long,
    mentions: MutableState<Set<Long>>,
    voiceText: MutableState<String>,
    trayOpen: MutableState<Boolean>,
    list: LazyListState,
    drawerOpen: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    generation: State<Int>,
    onOpenImage: (String) -> Unit,
    palette: GlassPalette,
    members: State<List<GroupMemberEntity>>,
    playback: GroupPlayback,
    voiceEdited: MutableState<Boolean>,
    stickers: State<List<*>>,
    pickerGroup: MutableState<Long?>,
    pickerEpoch: MutableLongState,
    photoPicker: ManagedActivityResultLauncher<*, *>,
    picking: MutableState<Boolean>,
) {
    // The title falls back to a fixed label while group.value is null, and the subtitle counts
    // participating rather than all members; tapping the title sets details to true.
    GlassTopBar(
        group.value?.title ?: "群聊",
        page,
        subtitle = "${participating.size} 位 TA · 一起聊天",
        leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
        trailing = {
            GroupChatTopActions(
                callPicker,
                page,
                busy,
                recording,
                transcribing,
                availableMembers,
                memoriesOpen,
                problem,
                loaded,
                posting,
                attaching,
                details,
            )
        },
        onTitleClick = { details.value = true },
    )

    // The column is aligned to the bottom and padded by navigation-bar and IME insets, so it stays
    // above the keyboard when the keyboard opens.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(vertical = 8.dp)
            .onSizeChanged { size ->
                // Composer height without the part taken by the sticker drawer; only updated
                // while the drawer is settled so the list does not jump during the animation.
                val p = drawerProgress.value
                // The drawer's visible share is its full height scaled by progress, clamped to [0,
                // drawerHeightPx]; for example, 300 px at progress 0.5 gives 150 px.
                val dPx = (drawerHeightPx * p).roundToInt().coerceIn(0, drawerHeightPx)
                // With a measured height of 400 px and 150 px of drawer, base is 250 px; it is
                // floored at 0 so a drawer taller than the measurement never yields a negative
                // height.
                val base = (size.height - dPx).coerceAtLeast(0)
                // A zero height counts as not yet measured, so the first measurement is stored
                // even mid-animation; after that, only near-0 or near-1 progress values replace
                // it.
                if (p <= 0.001f || p >= 0.999f || composerHeight.intValue == 0) {
                    composerHeight.intValue = base
                }
            },
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The inner column is emitted only when at least one of these items exists, so an empty
        // block never adds its 7 dp spacing to the composer.
        if (problem.value != null || mentions.value.isNotEmpty() || draftPhotos.isNotEmpty() ||
            recording.recording || draftVoice != null
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The error line shows whatever message problem holds, and it is hidden while
                // problem is null.
                problem.value?.let { Text(it, color = palette.error, fontSize = 12.sp) }
                if (mentions.value.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (id in mentions.value) {
                            // A mentioned id with no matching member in members still gets a chip,
                            // using a fixed fallback name.
                            val name = members.value.firstOrNull { it.companionId == id }?.name ?: "TA"
                            // Tapping a chip removes that id from mentions, and the chip
                            // disappears on the next composition.
                            Chip("@$name ×", false, { removeMention(id, mentions) })
                        }
                    }
                }
                if (draftPhotos.isNotEmpty()) {
                    // Photos can be removed only while nothing is being attached or posted; each
                    // removal goes through act with the current generation.
                    GroupDraftPhotos(
                        draftPhotos,
                        !attaching.value && !posting.value,
                        { file -> act(scope, problem) { discardDraftPhoto(container, groupId, file, generation) } },
                        onOpenImage,
                    )
                }
                // The recording card shows only while the recorder reports an active recording.
                if (recording.recording) GroupRecordingCard(recording)
                draftVoice?.let { voice ->
                    GroupVoiceDraftCard(
                        voice,
                        voiceText.value,
                        transcribing,
                        !posting.value,
                        playback,
                        {
                            // Edits to the transcript are capped at 8000 characters, the same
                            // limit as the text draft, and mark the transcript as user-edited.
                            voiceText.value = it.take(8000)
                            voiceEdited.value = true
                        },
                        {
                            // The edited flag is cleared before resetDraftVoice runs, so the reset
                            // transcript is no longer marked as a user edit.
                            voiceEdited.value = false
                            act(scope, problem) { resetDraftVoice(container, groupId, voice, voiceText, generation) }
                        },
                        { playDraftVoice(playback, container, groupId, voice, generation, scope, problem) },
                    )
                }
            }
        }

        // There must be something to send: text, a photo, or a voice draft with a non-blank
        // transcript. A voice draft with an empty transcript and no text or photos gives false,
        // and so does any in-flight posting, attaching, transcribing, recording or an unloaded
        // page.
        val canSend = !(draft.value.isBlank() && draftPhotos.isEmpty() &&
            (draftVoice == null || voiceText.value.isBlank())) &&
            !posting.value && !attaching.value && !transcribing && !recording.recording && loaded.value
        // `&&` binds tighter than `||`, so idle means either recording, or text, voice draft and
        // photos all empty.
        val idle = recording.recording ||
            draft.value.isBlank() && draftVoice == null && draftPhotos.isEmpty()
        // Worked cases: idle and not busy gives Mic; recording gives Mic even while busy; busy and
        // not recording gives Stop; not busy with content gives Send.
        val action = when {
            idle && (!busy || recording.recording) -> ChatComposerAction.Mic
            busy -> ChatComposerAction.Stop
            else -> ChatComposerAction.Send
        }

        ChatComposer(
            page,
            chatType,
            draft.value,
            { draft.value = it.take(8000) },
            inputFocus,
            action,
            {
                // The same callback serves Send and Stop, so busy and canSend are passed in for
                // sendGroupMessage to choose how to act.
                sendGroupMessage(
                    busy,
                    canSend,
                    container,
                    groupId,
                    scope,
                    problem,
                    draftVoice,
                    list,
                    posting,
                    draft,
                    mentions,
                    voiceText,
                    trayOpen,
                )
            },
            {
                // Toggling the tray always closes the sticker drawer, so this path never leaves
                // both open.
                trayOpen.value = !trayOpen.value
                drawerOpen.value = false
            },
            { toggleStickerDrawer(keyboard, focusManager, drawerOpen, trayOpen) },
            trayIcon = if (trayOpen.value) Icons.Rounded.Close else Icons.Rounded.Add,
            trayDescription = if (trayOpen.value) "收起更多操作" else "更多操作：点名、发图片",
            trayOpen = trayOpen.value,
            inputLabel = "群聊消息",
            placeholder = if (draftVoice != null) "待发送…" else "说点什么…",
            inputEnabled = !recording.recording && draftVoice == null,
            onDrawerDismiss = { drawerOpen.value = false },
            drawerOpen = drawerOpen.value,
            drawerEnabled = loaded.value && !posting.value && !recording.recording && !attaching.value,
            drawerDescription = if (drawerOpen.value) "收起群聊表情包" else "群聊表情包",
            actionEnabled = when (action) {
                // Mic stays enabled during a recording even if voiceEnabled is false, so a
                // recording in progress can still be ended.
                ChatComposerAction.Mic -> voiceEnabled || recording.recording
                ChatComposerAction.Stop -> true
                ChatComposerAction.Send -> canSend
            },
            actionDescription = when (action) {
                ChatComposerAction.Mic -> "按住发群语音"
                ChatComposerAction.Stop -> "停止群聊回复"
                ChatComposerAction.Send -> "发送群聊消息"
            },
            recording = recording.recording,
            onRecordStart = recording.start,
            onRecordMove = recording.move,
            onRecordEnd = recording.end,
        ) {
            // The drawer receives the same busy, posting, attaching, transcribing and recording
            // flags, so sticker sending is gated like the rest of the composer.
            GroupStickerDrawer(
                drawerProgress,
                drawerOpen,
                groupId,
                busy,
                transcribing,
                recording,
                scope,
                container,
                mentions,
                generation,
                stickers,
                loaded,
                posting,
                attaching,
                problem,
            )
        }
    }

    // The bottom padding adds the column's 8 dp vertical padding, the bottom value and the 7 dp
    // item spacing. Both transitions scale from TransformOrigin(0, 1), the bottom-left corner the
    // tray is aligned to.
    AnimatedVisibility(
        visible = trayOpen.value,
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
        // The tray gets the photo picker launcher together with pickerGroup, pickerEpoch and
        // picking, plus the same draft and busy state that gates the composer.
        GroupActionTray(
            page,
            draftPhotos,
            recording,
            draftVoice,
            trayOpen,
            pickerGroup,
            groupId,
            pickerEpoch,
            generation,
            photoPicker,
            mentions,
            loaded,
            posting,
            attaching,
            picking,
        )
    }
}
