package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupVoiceDraft

/**
 * Correct a voice-note transcript and re-send it through the group AI: [editVoice] saves
 * the corrected text, then [retryVoice] runs the voice message again.
 */
internal suspend fun editGroupVoice(c: AppContainer, groupId: Long, voice: GroupVoiceDraft, voiceText: MutableState<String>, generation: State<Long>) {
    val gen = generation.value
    // Saved first so the retry below runs on the corrected transcript.
    c.groupChat.editVoice(groupId, voice.file, voiceText.value, gen)
    // The generation taken before the edit is passed here too, so a change during the edit is not carried into the retry.
    c.groupChat.retryVoice(groupId, voice.file, gen)
}
