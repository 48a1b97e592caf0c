/*
 * Output of split: rows replying now, the leading speaker rows, and the rest still queued.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.GroupMessageEntity

internal data class GroupWaitingState(
    val active: List<GroupMessageEntity>,
    val lead: List<GroupMessageEntity>,
    val queued: List<GroupMessageEntity>
)
