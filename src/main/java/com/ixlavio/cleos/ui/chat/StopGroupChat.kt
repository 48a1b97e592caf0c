package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer

/** Cancels the group's running turn. */
internal suspend fun stopGroupChat(c: AppContainer, groupId: Long) { c.groupChat.stop(groupId) }
