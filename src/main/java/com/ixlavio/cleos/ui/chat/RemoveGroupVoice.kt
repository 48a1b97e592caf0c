package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupVoiceDraft

/** Discard a voice draft. */
internal suspend fun removeGroupVoice(c: AppContainer, groupId: Long, voice: GroupVoiceDraft, generation: State<Long>) { c.groupChat.removeVoice(groupId, voice.file, generation.value) }
