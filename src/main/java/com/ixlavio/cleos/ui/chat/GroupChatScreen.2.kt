/*
 * Builds the action menu for one group chat message and supplies the helpers that its callbacks
 * and the screen's dispose effects call. MessageActions works out which actions are enabled from
 * the screen's shared states and wraps each callback so it writes back into those states. Both
 * delete callbacks go through prepareDeletion, which fills the deletion preview state inside act.
 * The two dispose effects record the generation when they start, and on disposal they save a draft
 * only if that generation was zero.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupMemoryRules
import com.ixlavio.cleos.ai.GroupMessageDeletion
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlinx.coroutines.CoroutineScope

// This file holds one part of the group chat screen. It covers message deletion preparation,
// starting group calls, the voice and draft disposal effects, the memory and translation
// hooks, and the message action menu. `act` is declared in another part.
@Composable
private fun MessageActions(
    group: State<ChatGroupEntity?>,
    c: AppContainer,
    groupId: Long,
    generation: State<Long>,
    live: State<Map<Long, String>>,
    posting: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
    deletingMessage: MutableState<Boolean>,
    problem: MutableState<String?>,
    selectedText: MutableState<String?>,
    deletion: MutableState<GroupMessageDeletion?>,
    scope: CoroutineScope,
    editingMemoryId: MutableState<Long?>,
    notes: State<List<GroupMemoryEntity>>,
    memorySourceId: MutableState<Long?>,
    memoriesOpen: MutableState<Boolean>,
    memoryEditor: MutableState<Boolean>,
    busy: Boolean,
    transcribing: Boolean,
    recording: GroupRecording,
    row: GroupMessageEntity,
    expanded: Boolean,
    translation: TranslationUi?,
    voiceTextAction: MessageMenuAction?,
    dismiss: () -> Unit
) {
    // Show the streamed text while a reply is still being written.
    val displayRow = row.copy(
        content = live.value[row.id] ?: row.content
    )
    // Remembering is blocked only by busy and the memory rules. Recording, posting, attaching and
    // deleting do not block it, unlike canAct.
    val canRemember = !busy && GroupMemoryRules.canRemember(row)
    // canAct is false while any of these six flags is set.
    val canAct = !busy && !transcribing && !recording.recording &&
        !posting.value && !attaching.value &&
        !deletingMessage.value
    val copyAction = remember { { it: String -> selectedText.value = it } }
    val openMemoryEditor = remember(
        editingMemoryId,
        notes,
        row,
        memorySourceId,
        memoriesOpen,
        memoryEditor
    ) {
        {
            problem.value = null
            // Reuses the memory already linked to this message if there is one, otherwise null, so
            // an existing note for the same source is edited.
            editingMemoryId.value =
                notes.value.firstOrNull { it.sourceMessageId == row.id }?.id
            memorySourceId.value = row.id
            memoriesOpen.value = true
            memoryEditor.value = true
            Unit
        }
    }
    // The two delete callbacks differ only in the round flag passed to prepareDeletion.
    val deleteOne = remember(group, scope, deletion, c, groupId, generation, row) {
        { prepareDeletion(group, c, groupId, generation, deletion, scope, problem, row, false) }
    }
    val deleteRound = remember(group, scope, deletion, c, groupId, generation, row) {
        { prepareDeletion(group, c, groupId, generation, deletion, scope, problem, row, true) }
    }
    // When there is no translation UI, the translate callback is null.
    val translateLine = translation?.let { ui -> remember(ui) { { ui.open.value = true } } }
    GroupMessageActionsMenu(
        row = displayRow,
        expanded = expanded,
        canRemember = canRemember,
        canAct = canAct,
        onDismiss = dismiss,
        onCopy = copyAction,
        onMemory = openMemoryEditor,
        onDeleteMessage = deleteOne,
        onDeleteRound = deleteRound,
        onTranslate = translateLine,
        onMessageAction = voiceTextAction
    )
}

private fun prepareDeletion(
    group: State<ChatGroupEntity?>,
    c: AppContainer,
    groupId: Long,
    generation: State<Long>,
    deletion: MutableState<GroupMessageDeletion?>,
    scope: CoroutineScope,
    problem: MutableState<String?>,
    row: GroupMessageEntity,
    round: Boolean
) {
    // With no loaded group, nothing happens and the deletion state is left as it was. Otherwise
    // the group's createdAt is read once before the preview is requested.
    val currentGroup = group.value ?: return
    val createdAt = currentGroup.createdAt
    // If the preview succeeds, it is stored in deletion for the screen to show. The scope and
    // problem states are handed to act with it.
    act(scope, problem) {
        deletion.value =
            c.groupChat.previewMessageDeletion(
                groupId,
                row.id,
                round,
                generation.value,
                createdAt
            )
    }
}

private fun beginCall(
    playback: GroupPlayback,
    c: AppContainer,
    groupId: Long,
    problem: MutableState<String?>,
    ids: List<Long>,
    createdAt: Long
) {
    // Playback is stopped before the start attempt, so it stays stopped even if the call is
    // refused.
    playback.stop()
    if (!c.groupCalls.start(groupId, ids, createdAt)) {
        // When start returns false, a message is left in problem and nothing else changes.
        problem.value = "现在有一通电话还没结束，请先挂断"
    }
}

private fun DisposableEffectScope.VoiceEditDispose(
    generation: State<Long>,
    c: AppContainer,
    latest: State<Triple<String, String, Boolean>>,
    groupId: Long
): DisposableEffectResult {
    // The generation is captured when the effect starts, so later changes to it do not affect the
    // disposal check.
    val ownerGeneration = generation.value
    return onDispose {
        val (id, draft, hasSavedRecordings) = latest.value
        // Any pending voice note id is discarded on disposal, whatever the generation.
        if (id.isNotEmpty()) c.voiceNotes.discard(id)
        // Text is saved only when the generation is 0, no voice note is pending and there are no
        // saved recordings. For example, generation 0, id "", draft "hi" and false saves "hi",
        // while any non-empty id skips the save.
        if (ownerGeneration == 0L && id.isEmpty() && draft.isNotEmpty() && !hasSavedRecordings) {
            c.drafts.save(groupId, ChatDraft(text = draft))
        }
    }
}

private fun DisposableEffectScope.DraftDispose(
    generation: State<Long>,
    c: AppContainer,
    latest: State<Triple<String, List<Long>, Boolean>>,
    groupId: Long
): DisposableEffectResult {
    val ownerGeneration = generation.value
    return onDispose {
        // Any non-zero captured generation skips saving entirely.
        if (ownerGeneration != 0L) return@onDispose
        val (draft, attachments) = latest.value
        // Either attachments or text is enough to save. When both are empty, nothing is written.
        if (attachments.isNotEmpty() || draft.isNotEmpty()) {
            c.drafts.save(groupId, ChatDraft(attachments = attachments, text = draft))
        }
    }
}
