package com.ixlavio.cleos.ai

internal suspend fun ChatRepository.handleListenTogetherInvite(
    inviteMessageId: Long,
    accept: Boolean,
): ListenTogetherInvite? {
    val row = db.messages().get(inviteMessageId) ?: return null
    val invite = ListenTogetherInvites.decode(row.content) ?: return null
    // Only a pending invite changes; a missing row, undecodable content or settled invite yields
    // null.
    if (invite.status != "pending") return null
    val nextStatus = if (accept) "accepted" else "declined"
    val updated = invite.copy(status = nextStatus)
    db.messages().setContent(
        row.id,
        ListenTogetherInvites.encode(updated),
    )
    // The invite is handed back as it was before its status changed.
    return invite
}
