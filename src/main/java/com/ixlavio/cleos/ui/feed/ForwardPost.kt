/*
 * Forwards a feed post into a companion's chat. It looks up the companion, resolves a
 * conversation, makes both current, stages the post there as a share, then switches the opening to
 * that chat. The hint is read before the selection changes, because it depends on who is selected.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.FeedShares
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity

import kotlinx.coroutines.flow.first

/** Forward [post] to the TA [id]: open its conversation and stage the post there as a share. */
suspend fun forwardPost(
    c: AppContainer,
    id: Long,
    post: FeedPostEntity,
    current: State<CompanionEntity?>,
    settings: State<AppSettings>,
    companions: State<List<CompanionEntity>>,
    forwarding: MutableState<FeedPostEntity?>,
) {
    val ta = c.companions.get(id) ?: error("这位 TA 已经不在了")
    val selectedNow = current.value
    // The stored conversation is used as a hint only when the target is already selected;
    // otherwise resolution starts from id alone.
    val conversationHint = if (selectedNow?.id == id) {
        c.settings.currentConversation.first()
    } else {
        null
    }

    val conversation = c.chat.resolveConversation(conversationHint, id)
    // An authorId of 0 marks the user's own post; a blank or unknown name gets a fixed fallback.
    val author = if (post.authorId == 0L) {
        settings.value.userName.takeIf { it.isNotBlank() } ?: "我"
    } else {
        companions.value.find { it.id == post.authorId }?.name?.takeIf { it.isNotBlank() } ?: "TA"
    }
    val openingNow = current.value
    // Selects the target only when another companion is open.
    if (openingNow?.id != ta.id) c.companions.select(ta.id)
    c.settings.setCurrentConversation(conversation)
    val share = FeedShares.of(post, author, ta.id)
    c.chat.stageFeedShare(conversation, share)
    forwarding.value = null
    c.opening.value = Opening.Chat(conversation)

}
