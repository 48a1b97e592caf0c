/*
 * Gives each state holder of the group chat screen a one-line reader and, for holders the screen
 * itself changes, a matching writer, so callers reach every value through a named function instead
 * of through .value. Holders passed as read-only State get only readers. MutableState,
 * MutableLongState and MutableIntState holders get a read and write pair. Each function only
 * forwards to its holder, so a read made during composition still subscribes the caller to
 * recomposition, and a write still notifies readers. The act helper launches a coroutine that
 * resets the problem holder, runs a block and writes any failure message back through
 * writeProblem.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.ai.GroupMessageDeletion
import com.ixlavio.cleos.ai.GroupReplyProgress
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import com.ixlavio.cleos.data.db.StickerEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writers for the GroupChatScreen state holders, and a helper that runs a suspending
// action and reports a failure as text.

private fun readGroup(group: State<ChatGroupEntity?>): ChatGroupEntity? = group.value

/**
 * Each list reader returns whatever list the holder holds at that moment; an empty list comes back
 * as is, and nothing here sorts, copies or filters it.
 */
private fun readMembers(members: State<List<GroupMemberEntity>>): List<GroupMemberEntity> = members.value

private fun readRows(rows: State<List<GroupMessageEntity>>): List<GroupMessageEntity> = rows.value

private fun readTurns(turns: State<List<GroupTurnEntity>>): List<GroupTurnEntity> = turns.value

private fun readNotes(notes: State<List<GroupMemoryEntity>>): List<GroupMemoryEntity> = notes.value

private fun readCompanions(companions: State<List<CompanionEntity>>): List<CompanionEntity> = companions.value

private fun readSettings(settings: State<AppSettings?>): AppSettings? = settings.value

private fun readStickers(stickers: State<List<StickerEntity>>): List<StickerEntity> = stickers.value

/**
 * The set comes back as the holder's current value, so a membership check reflects only the moment
 * of the read.
 */
private fun readWorking(working: State<Set<Long>>): Set<Long> = working.value

/**
 * A lookup of a key that is absent from this map yields null, so callers must handle absence as
 * its own case.
 */
private fun readLive(live: State<Map<Long, String>>): Map<Long, String> = live.value

private fun readProgress(progress: State<Map<Long, GroupReplyProgress>>): Map<Long, GroupReplyProgress> = progress.value

/**
 * This is a plain Long held in a State<Long>, so it is boxed, unlike the MutableLongState holders
 * further down.
 */
private fun readGeneration(generation: State<Long>): Long = generation.value

private fun readTranscribingGroups(transcribingGroups: State<Set<Long>>): Set<Long> = transcribingGroups.value

/**
 * Every writer below replaces the whole value in one assignment, with no merging or validation.
 */
private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

/**
 * Readers are notified only when a new list is assigned; changing a mutable list in place behind
 * the same reference is not a write to the holder.
 */
private fun readMentions(mentions: MutableState<List<Long>>): List<Long> = mentions.value

private fun writeMentions(mentions: MutableState<List<Long>>, value: List<Long>) {
    mentions.value = value
}

private fun readLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value

private fun writeLoaded(loaded: MutableState<Boolean>, value: Boolean) {
    loaded.value = value
}

private fun readPicking(picking: MutableState<Boolean>): Boolean = picking.value

private fun writePicking(picking: MutableState<Boolean>, value: Boolean) {
    picking.value = value
}

private fun readTrayOpen(trayOpen: MutableState<Boolean>): Boolean = trayOpen.value

private fun writeTrayOpen(trayOpen: MutableState<Boolean>, value: Boolean) {
    trayOpen.value = value
}

private fun readDrawerOpen(drawerOpen: MutableState<Boolean>): Boolean = drawerOpen.value

private fun writeDrawerOpen(drawerOpen: MutableState<Boolean>, value: Boolean) {
    drawerOpen.value = value
}

private fun readDetails(details: MutableState<Boolean>): Boolean = details.value

private fun writeDetails(details: MutableState<Boolean>, value: Boolean) {
    details.value = value
}

private fun readCallPicker(callPicker: MutableState<Boolean>): Boolean = callPicker.value

private fun writeCallPicker(callPicker: MutableState<Boolean>, value: Boolean) {
    callPicker.value = value
}

private fun readCallIds(callIds: MutableState<List<Long>>): List<Long> = callIds.value

private fun writeCallIds(callIds: MutableState<List<Long>>, value: List<Long>) {
    callIds.value = value
}

/**
 * Using longValue reads the primitive directly, avoiding the boxing that going through .value
 * would cause.
 */
private fun readCallCreatedAt(callCreatedAt: MutableLongState): Long = callCreatedAt.longValue

private fun writeCallCreatedAt(callCreatedAt: MutableLongState, value: Long) {
    callCreatedAt.longValue = value
}

private fun readEditingMembers(editingMembers: MutableState<Boolean>): Boolean = editingMembers.value

private fun writeEditingMembers(editingMembers: MutableState<Boolean>, value: Boolean) {
    editingMembers.value = value
}

private fun readSavingMembers(savingMembers: MutableState<Boolean>): Boolean = savingMembers.value

private fun writeSavingMembers(savingMembers: MutableState<Boolean>, value: Boolean) {
    savingMembers.value = value
}

/**
 * Null means no id is set, and writing null clears it; readers must check for null before using
 * the id.
 */
private fun readSharingMemberId(sharingMemberId: MutableState<Long?>): Long? = sharingMemberId.value

private fun writeSharingMemberId(sharingMemberId: MutableState<Long?>, value: Long?) {
    sharingMemberId.value = value
}

private fun readSavingSharing(savingSharing: MutableState<Boolean>): Boolean = savingSharing.value

private fun writeSavingSharing(savingSharing: MutableState<Boolean>, value: Boolean) {
    savingSharing.value = value
}

private fun readProblem(problem: MutableState<String?>): String? = problem.value

private fun writeProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun readSelectedText(selectedText: MutableState<String?>): String? = selectedText.value

private fun writeSelectedText(selectedText: MutableState<String?>, value: String?) {
    selectedText.value = value
}

/**
 * The holder keeps either a GroupMessageDeletion or null, and the writer accepts null to empty it.
 */
private fun readDeletion(deletion: MutableState<GroupMessageDeletion?>): GroupMessageDeletion? = deletion.value

private fun writeDeletion(deletion: MutableState<GroupMessageDeletion?>, value: GroupMessageDeletion?) {
    deletion.value = value
}

private fun readDeletingMessage(deletingMessage: MutableState<Boolean>): Boolean = deletingMessage.value

private fun writeDeletingMessage(deletingMessage: MutableState<Boolean>, value: Boolean) {
    deletingMessage.value = value
}

private fun readToolMessageId(toolMessageId: MutableState<Long?>): Long? = toolMessageId.value

private fun writeToolMessageId(toolMessageId: MutableState<Long?>, value: Long?) {
    toolMessageId.value = value
}

private fun readMemoriesOpen(memoriesOpen: MutableState<Boolean>): Boolean = memoriesOpen.value

private fun writeMemoriesOpen(memoriesOpen: MutableState<Boolean>, value: Boolean) {
    memoriesOpen.value = value
}

// The words in the search field.
private fun readMemorySearch(memorySearch: MutableState<String>): String = memorySearch.value

private fun writeMemorySearch(memorySearch: MutableState<String>, value: String) {
    memorySearch.value = value
}

private fun readMemoryEditor(memoryEditor: MutableState<Boolean>): Boolean = memoryEditor.value

private fun writeMemoryEditor(memoryEditor: MutableState<Boolean>, value: Boolean) {
    memoryEditor.value = value
}

private fun readEditingMemoryId(editingMemoryId: MutableState<Long?>): Long? = editingMemoryId.value

private fun writeEditingMemoryId(editingMemoryId: MutableState<Long?>, value: Long?) {
    editingMemoryId.value = value
}

private fun readMemorySourceId(memorySourceId: MutableState<Long?>): Long? = memorySourceId.value

private fun writeMemorySourceId(memorySourceId: MutableState<Long?>, value: Long?) {
    memorySourceId.value = value
}

/**
 * This writer comes before its reader, unlike the other pairs; the order of top-level functions
 * has no effect on behaviour.
 */
private fun writeDeletingMemoryId(deletingMemoryId: MutableState<Long?>, value: Long?) {
    deletingMemoryId.value = value
}

private fun readDeletingMemoryId(deletingMemoryId: MutableState<Long?>): Long? = deletingMemoryId.value

private fun readSavingMemory(savingMemory: MutableState<Boolean>): Boolean = savingMemory.value

private fun writeSavingMemory(savingMemory: MutableState<Boolean>, value: Boolean) {
    savingMemory.value = value
}

private fun readPosting(posting: MutableState<Boolean>): Boolean = posting.value

private fun writePosting(posting: MutableState<Boolean>, value: Boolean) {
    posting.value = value
}

private fun readAttaching(attaching: MutableState<Boolean>): Boolean = attaching.value

private fun writeAttaching(attaching: MutableState<Boolean>, value: Boolean) {
    attaching.value = value
}

private fun readPickerGroup(pickerGroup: MutableState<Long?>): Long? = pickerGroup.value

private fun writePickerGroup(pickerGroup: MutableState<Long?>, value: Long?) {
    pickerGroup.value = value
}

/**
 * The epoch uses the same primitive access as the call timestamp holder above.
 */
private fun readPickerEpoch(pickerEpoch: MutableLongState): Long = pickerEpoch.longValue

private fun writePickerEpoch(pickerEpoch: MutableLongState, value: Long) {
    pickerEpoch.longValue = value
}

private fun readVoiceText(voiceText: MutableState<String>): String = voiceText.value

private fun writeVoiceText(voiceText: MutableState<String>, value: String) {
    voiceText.value = value
}

private fun readVoiceEdited(voiceEdited: MutableState<Boolean>): Boolean = voiceEdited.value

private fun writeVoiceEdited(voiceEdited: MutableState<Boolean>, value: Boolean) {
    voiceEdited.value = value
}

/**
 * Using intValue keeps the Int unboxed, and there is no range check, so any Int the caller writes
 * is stored, including zero or a negative value.
 */
private fun readComposerHeight(composerHeight: MutableIntState): Int = composerHeight.intValue

private fun writeComposerHeight(composerHeight: MutableIntState, value: Int) {
    composerHeight.intValue = value
}

// Runs a suspending action; clears the problem first and, on failure, shows the error's message
// or a fallback text as the problem.
private fun CoroutineScope.act(problem: MutableState<String?>, block: suspend () -> Unit) {
    // Because launch returns at once and its Job is discarded, callers of act cannot wait for the
    // block, and cannot cancel it apart from the whole scope.
    launch {
        // The clearing happens inside the coroutine, so an earlier problem stays visible until the
        // launched coroutine starts running on the scope's dispatcher.
        writeProblem(problem, null)
        try {
            // If the block throws after doing part of its work, that part is not undone here; only
            // the message is reported.
            block()
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation working; without it, a cancelled action would be shown
            // as a problem and would end as if it had finished normally. On the JVM, the coroutine
            // library's CancellationException is this same class, so every coroutine cancellation
            // lands in this branch.
            throw e
        } catch (e: Exception) {
            // Only Exception subclasses are caught, so an Error escapes to the scope's handler. A
            // failure with a null message, such as a bare IllegalStateException(), shows the
            // fallback text rather than an empty problem.
            writeProblem(problem, e.message ?: "没有完成，请再试一次")
        }
    }
}
