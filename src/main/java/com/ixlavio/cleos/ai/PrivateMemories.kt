package com.ixlavio.cleos.ai

/**
 * Participants are all group members; the Memory tool flag is read from settings on each call.
 */
internal suspend fun GroupChatRepository.privateMemories(groupId: Long, target: Long) =
    GroupPrivateMemories.load(
        groupId = groupId,
        targetId = target,
        participantIds = dao.members(groupId),
        memoryToolEnabled = settings.current().tools.contains(ToolGroup.Memory),
        selected = { speaker, participants -> db.memories().selectedFor(speaker, participants) }
    )
