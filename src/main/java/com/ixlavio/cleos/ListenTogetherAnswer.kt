package com.ixlavio.cleos

import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.ai.handleListenTogetherInvite
import com.ixlavio.cleos.ai.listenTogetherReply
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.launch

/**
 * Settles the listen-together invite in [messageId]: accepted, listening together with its TA
 * starts (the monitor watches the player from now on). The TA hears of the answer and replies.
 * Null when the invite was already settled or is gone.
 */
internal suspend fun AppContainer.answerListenTogetherInvite(messageId: Long, accept: Boolean): ListenTogetherInvite? {
    val invite = chat.handleListenTogetherInvite(messageId, accept) ?: return null
    val conversation = db.messages().get(messageId)?.conversationId?.let { db.conversations().get(it) } ?: return invite
    val taId = conversation.companionId
    if (accept) {
        settings.update { s ->
            s.copy(taPhones = s.taPhones + (taId.toString() to TaPhoneProfiles.forTa(s.taPhones, taId).copy(listenTogetherActive = true)))
        }
        listenTogetherMonitor.markActivated(taId)
    }
    db.messages().insert(MessageEntity(conversationId = conversation.id, role = "user", createdAt = System.currentTimeMillis(),
        content = if (accept) ListenTogetherInvites.inviteAcceptedModelNotice(invite) else ListenTogetherInvites.inviteDeclinedModelNotice()))
    appScope.launch { chat.listenTogetherReply(conversation.id) }
    return invite
}
