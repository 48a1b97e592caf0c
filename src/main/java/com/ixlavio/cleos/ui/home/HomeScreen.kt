package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.data.db.CompanionEntity

// Builds the avatar request for the given party from the companion entity.
private fun avatarRequest(who: Who, ta: CompanionEntity, meAvatar: String): AvatarRequest =
    AvatarRequest(
        who = who,
        taId = ta.id,
        taCreatedAt = ta.createdAt,
        avatar = when (who) {
            // Uses the caller's avatar, not one stored on the companion.
            Who.Me -> meAvatar
            // The user's avatar as stored for this companion.
            Who.MeForTa -> ta.userAvatar
            Who.Ai -> ta.avatar
        },
    )
