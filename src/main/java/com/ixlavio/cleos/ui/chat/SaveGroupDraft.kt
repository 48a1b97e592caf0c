package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer

/**
 * Saves the composer [snapshot] (text and mentioned ids) as the group's draft, tagged
 * with [epoch].
 */
internal suspend fun saveGroupDraft(c: AppContainer, groupId: Long, snapshot: Triple<String, List<Long>, Boolean>, epoch: Long) { c.groupChat.saveDraft(groupId, snapshot.first, snapshot.second, epoch) }
