/*
 * A no-argument callback that passes its group's id to onGroup each time it is invoked.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.ChatGroupEntity

internal class OpenGroupAction(
    private val onGroup: (Long) -> Unit,
    private val group: ChatGroupEntity
) : () -> Unit {
    override fun invoke() {
        onGroup(group.id)
    }
}
