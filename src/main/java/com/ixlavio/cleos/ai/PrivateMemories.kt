/*
 * Loads a target's private memories in a group, gated on the Memory tool setting, looked up by
 * speaker and participants.
 */
package com.ixlavio.cleos.ai

internal suspend fun GroupChatRepository.privateMemories(groupId: Long, target: Long) =
    GroupPrivateMemories.load(
        groupId = groupId,
        taId = target,
        members = dao.members(groupId),
        enabled = settings.current().tools.contains(ToolGroup.Memory),
        lookup = { speaker, participants -> db.memories().selectedFor(speaker, participants) }
    )
