package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer

/**
 * Removes the draft image [file] from the group's draft. The current [generation] is read
 * when the write is made.
 */
internal suspend fun removeGroupDraftImage(c: AppContainer, groupId: Long, file: String, generation: State<Long>) { c.groupChat.removeDraftImage(groupId, file, generation.value) }
