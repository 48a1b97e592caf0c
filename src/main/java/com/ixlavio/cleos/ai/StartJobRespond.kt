/*
 * Passes one group message and its invite flag on to the repository's respond method.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMessageEntity

internal class StartJobRespond(private val repository: GroupChatRepository) {
    suspend operator fun invoke(entity: GroupMessageEntity, canInvite: Boolean) {
        repository.respond(entity, canInvite)
    }
}
