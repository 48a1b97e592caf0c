package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.StickerEntity

/**
 * Store a sticker as a user message in the group, with the current mentions and
 * generation; [posting] is set while the send runs.
 */
internal suspend fun sendGroupSticker(c: AppContainer, groupId: Long, sticker: StickerEntity, posting: MutableState<Boolean>, mentions: MutableState<List<Long>>, generation: State<Long>) { posting.value = true; try { c.groupChat.sendSticker(groupId, sticker.id, mentions.value, generation.value) } finally { posting.value = false } }
