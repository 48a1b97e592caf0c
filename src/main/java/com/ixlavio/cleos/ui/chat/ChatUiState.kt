package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.StreamingReply
import com.ixlavio.cleos.data.PinnedCard
import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.MessageEntity

/** What the chat tab shows of the current conversation; built by [emitChatUiState]. */
data class ChatUiState(
    val conversationId: Long = 0L,
    val messages: List<MessageEntity> = emptyList(),
    val versions: List<ChatVersionEntity> = emptyList(),
    /** The live reply of this conversation, until its stored message has landed. */
    val streaming: StreamingReply? = null,
    /** The list should follow the newest row (a reply or a revision is running). */
    val jumping: Boolean = false,
    val hasKey: Boolean = false,
    val companionId: Long = 0L,
    val aiName: String = "",
    val userName: String = "",
    val aiAvatar: String? = null,
    val aiAvatarEmoji: String? = null,
    val userAvatar: String? = null,
    val chatAvatars: Boolean = true,
    val avatarEachMessage: Boolean = false,
    val chatTextSize: Int = 15,
    val interactPatVerb: String = "",
    val interactPatSuffix: String = "",
    val interactPatBuzz: Boolean = false,
    val apiModel: String = "",
    val recap: String? = null,
    /** (time, message id) the recap covers up to. */
    val summarizedThrough: Pair<Long, Long>? = null,
    /** Voice messages being transcribed. */
    val transcribing: Set<Long> = emptySet(),
    val voiceInputReady: Boolean = false,
    val voiceReady: Boolean = false,
    val pinnedCards: List<PinnedCard> = emptyList(),
    /** False until the first state of a conversation is built. */
    val ready: Boolean = false,
) {
    /** The companion is answering right now. */
    val replying: Boolean get() = streaming?.finished == false
}
