package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupVoiceDraft

/**
 * Store the user's message (text, mentions and an optional voice draft) in the group,
 * then clear the composer and scroll to the newest item. The draft and the composer
 * state clear only once [send] has returned; [posting] is reset either way.
 */
internal suspend fun sendGroupMessage(c: AppContainer, groupId: Long, draftVoice: GroupVoiceDraft?, list: LazyListState, posting: MutableState<Boolean>, draft: MutableState<String>, mentions: MutableState<List<Long>>, voiceText: MutableState<String>, trayOpen: MutableState<Boolean>) { posting.value = true; try { c.groupChat.send(groupId, draft.value, mentions.value, if (draftVoice != null) voiceText.value else null, draftVoice?.file); draft.value = ""; mentions.value = emptyList(); trayOpen.value = false; list.scrollToItem(0) } finally { posting.value = false } }
